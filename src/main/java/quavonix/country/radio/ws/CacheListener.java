package quavonix.country.radio.ws;

/**
 * The type of the placeholder fields that the station screens drop when the cache service
 * disconnects.
 */
public interface CacheListener {
}
