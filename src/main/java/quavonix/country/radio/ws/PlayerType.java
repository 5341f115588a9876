package quavonix.country.radio.ws;

/** How the service plays; AudioService's player type 3 is STREAM. */
public enum PlayerType {
	STREAM
}
