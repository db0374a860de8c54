package oracle.spatial.elocation.ws;

/**
 * Generic definition of a Location.
 */
public interface GenericLocation {
}
