package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A container for a set of tags.
 */
public class CompoundTag extends Tag {
    /**
     * A growable array is used so that tags keep their insertion order, and that order is the
     * order they are written in.
     */
    private Tag[] tags;
    private int size;

    /**
     * Constructs a new, empty compound tag with initial capacity.
     */
    public CompoundTag(String name) {
        setName(name);
        this.tags = new Tag[4];  // Start with a capacity of 4.
        this.size = 0;
    }

    @Override
    public int getTypeId() {
        return 10;
    }

    /**
     * Adds a tag to this compound.
     */
    public void add(Tag tag) {
        ensureCapacity(size + 1);
        tags[size++] = tag;
    }

    @Override
    protected void writePayload(DataOutputStream dos) throws IOException {
        for (int i = 0; i < size; i++) {
            // The child tags are written with their type and name, since compound entries are
            // named.
            tags[i].write(dos, false);
        }
        // The TAG_End byte ends the compound; readers stop at it.
        dos.writeByte(0x00);
    }

    /**
     * Returns an unmodifiable view of the tags contained in this compound.
     */
    public List<Tag> getTags() {
        List<Tag> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(tags[i]);
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Ensures the underlying array is large enough to hold at least minCapacity elements.
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > tags.length) {
            // Capacity doubles, so it goes 4, 8, 16. Growing on every add would mean copying each
            // time.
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
