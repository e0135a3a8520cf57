// Stands in for the platform: id service handing out batches of ids.
package kd.bos.id;

public final class IDService {

    private static final IDService INSTANCE = new IDService();

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    public long[] genLongIds(int count) {
        return ID.genLongIds(count);
    }
}
