package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A list of other payloads.
 */
public class ListTag extends Tag {
    private Tag[] tags;
    private int size;

    /**
     * Constructs a new, empty list tag with initial capacity.
     */
    public ListTag(String name) {
        setName(name);
        this.tags = new Tag[4];
        this.size = 0;
    }

    @Override
    public int getTypeId() {
        return 9;
    }

    /**
     * Adds a tag to this list.
     */
    public void add(Tag tag) {
        ensureCapacity(size + 1);
        tags[size++] = tag;
    }

    @Override
    protected void writePayload(DataOutputStream dos) throws IOException {
        // A list's element type comes from its first element, so every element is expected to
        // share that type. An empty list is written with type 0.
        int typeId = 0;
        if (size > 0) {
            typeId = tags[0].getTypeId();
        }
        dos.writeByte(typeId);
        NbtIo.writeInt(dos, size);
        for (int i = 0; i < size; i++) {
            // Elements are written without names because list entries are unnamed payloads.
            tags[i].write(dos, true);
        }
    }

    /**
     * Ensures the underlying array is large enough to hold at least minCapacity elements.
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > tags.length) {
            // This uses the same doubling growth as CompoundTag, so old entries are copied only
            // when the list fills up.
            int newCapacity = tags.length * 2;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            Tag[] newArray = new Tag[newCapacity];
            System.arraycopy(tags, 0, newArray, 0, size);
            tags = newArray;
        }
    }
}
