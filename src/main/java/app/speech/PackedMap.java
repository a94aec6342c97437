package app.speech;

/**
 * Key and value pairs kept flat: pair i is entries[2 * i] and entries[2 * i + 1].
 */
public final class PackedMap {
    public Object[] entries = new Object[8];
    public int size;

    public void removeAt(int index) {
        System.arraycopy(entries, (index + 1) << 1, entries, index << 1, (size - index - 1) << 1);
        size--;
        entries[size << 1] = null;
        entries[(size << 1) + 1] = null;
    }
}
