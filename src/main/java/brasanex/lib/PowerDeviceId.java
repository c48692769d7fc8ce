package brasanex.lib;

/**
 * The USB ids of an open power device.
 */
public interface PowerDeviceId {

	short getVendorId();

	short getProductId();
}
