package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an element type id and a count, then each element in insertion order.
 * A list of other payloads.
 */
public class ListTag extends NbtTag {
    private NbtTag[] children;
    private int size;

    /**
     * Constructs a new, empty list tag with initial capacity.
     */
    public ListTag(String name) {
        setName(name);
        this.children = new NbtTag[4];
        this.size = 0;
    }

    @Override
    public int getTypeId() {
        return 9;
    }

    public int getTagId() {
        return 9;
    }

    /**
     * Adds a tag to this list.
     */
    public void add(NbtTag tag) {
        ensureCapacity(size + 1);
        children[size++] = tag;
    }

    @Override
    protected void writePayload(DataOutputStream stream) throws IOException {
        // The element type comes from the first child only. An empty list writes type 0 and a
        // count of 0.
        // A list's element type comes from its first element, so every element is expected to
        // share that type. An empty list is written with type 0.
        int typeId = 0;
        if (size > 0) {
            typeId = children[0].getTypeId();
        }
        stream.writeByte(typeId);
        BigEndianWriter.writeInt(stream, size);
        for (int i = 0; i < size; i++) {
            // Elements are written with true here, whereas CompoundTag passes false for its
            // children.
            // Elements are written without names because list entries are unnamed payloads.
            children[i].write(stream, true);
        }
    }

    /**
     * Grows by doubling, e.g. from 4 to 8 slots on the fifth add.
     * Ensures the underlying array is large enough to hold at least minCapacity elements.
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > children.length) {
            // This uses the same doubling growth as CompoundTag, so old entries are copied only
            // when the list fills up.
            int newCapacity = children.length * 2;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            NbtTag[] newArr = new NbtTag[newCapacity];
            System.arraycopy(children, 0, newArr, 0, size);
            this.children = newArr;
        }
    }
}
