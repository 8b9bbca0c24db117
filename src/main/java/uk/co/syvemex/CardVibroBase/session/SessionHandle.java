/*
 * Empty class with no fields or methods, so instances carry no state.
 */
package uk.co.syvemex.CardVibroBase.session;

public class SessionHandle
{
}
