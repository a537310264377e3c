package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an element type id and a count, then each element in insertion order.
 */
public class ListTag extends Tag {
    private Tag[] children;
    private int size;

    public ListTag(String name) {
        setName(name);
        this.children = new Tag[4];
        this.size = 0;
    }

    @Override
    public int getTagId() {
        return 9;
    }

    public void add(Tag tag) {
        ensureCapacity(size + 1);
        children[size++] = tag;
    }

    @Override
    protected void writePayload(DataOutputStream stream) throws IOException {
        // The element type comes from the first child only. An empty list writes type 0 and a
        // count of 0.
        int typeId = 0;
        if (size > 0) {
            typeId = children[0].getTagId();
        }
        stream.writeByte(typeId);
        TagIo.write(stream, size);
        for (int i = 0; i < size; i++) {
            // Elements are written with true here, whereas CompoundTag passes false for its
            // children.
            children[i].write(stream, true);
        }
    }

    /**
     * Grows by doubling, e.g. from 4 to 8 slots on the fifth add.
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > children.length) {
            int newCapacity = children.length * 2;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            Tag[] newArr = new Tag[newCapacity];
            System.arraycopy(children, 0, newArr, 0, size);
            this.children = newArr;
        }
    }
}
