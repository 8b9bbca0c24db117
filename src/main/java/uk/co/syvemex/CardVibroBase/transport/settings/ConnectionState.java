/*
 * Connection and acquisition states, including USB handshake steps as request and response pairs
 * for init, MAC address and tilde.
 */
package uk.co.syvemex.CardVibroBase.transport.settings;

public enum ConnectionState
{
    Ready,
    NoConnect,
    StartConnection,
    ConnectionSuccess,
    ConnectionFailed,
    StartRequest,
    Acquiring,
    ReceiveBegin,
    ReceiveComplete,
    ScalingComplete,
    ConnectionEnd,
    USBRequestInit,
    USBResponseInit,
    USBRequestMacAddress,
    USBResponseMacAddress,
    USBRequestTilde,
    USBResponseTilde,
    _Connecting,
    _Receiving;
}
