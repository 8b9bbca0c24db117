/*
 * The two kinds of device link: serial or TCP.
 */
package uk.co.syvemex.CardVibroBase.device;

public enum ConnectionType
{
    Serial,
    TCP
}
