/*
 * Channel unit codes A, V, D and SE1 to SE4, with no behaviour.
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

public enum ChannelUnit
{
	A,
	V,
	D,
	SE1,
	SE2,
	SE3,
	SE4;
}
