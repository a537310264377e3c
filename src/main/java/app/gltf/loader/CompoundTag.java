package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds named child tags in insertion order and writes them followed by a zero byte that closes
 * the group.
 * A container for a set of tags.
 */
public class CompoundTag extends NbtTag {
    /**
     * A growable array is used so that tags keep their insertion order, and that order is the
     * order they are written in.
     */
    private NbtTag[] children;
    private int size;

    /**
     * Constructs a new, empty compound tag with initial capacity.
     */
    public CompoundTag(String name) {
        setName(name);
        this.children = new NbtTag[4];  // Start with a capacity of 4.
        this.size = 0;
    }

    @Override
    public int getTypeId() {
        return 10;
    }

    public int getTagId() {
        return 10;
    }

    /**
     * Children are appended in the order added, and duplicates are stored as given.
     * Adds a tag to this compound.
     */
    public void add(NbtTag tag) {
        ensureCapacity(size + 1);
        children[size++] = tag;
    }

    @Override
    protected void writePayload(DataOutputStream stream) throws IOException {
        for (int i = 0; i < size; i++) {
            // The child tags are written with their type and name, since compound entries are
            // named.
            children[i].write(stream, false);
        }
        // The terminating zero byte marks where the children end, so it must come after the last
        // child.
        // The TAG_End byte ends the compound; readers stop at it.
        stream.writeByte(0);
    }

    /**
     * Returns a read-only snapshot, so tags added later do not appear in an already returned list.
     */
    public List<NbtTag> getChildren() {
        List<NbtTag> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(children[i]);
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns an unmodifiable view of the tags contained in this compound.
     */
    public List<NbtTag> getTags() {
        return getChildren();
    }

    /**
     * Grows by doubling, e.g. from 4 to 8 slots on the fifth add. Only the first size slots are
     * copied.
     * Ensures the underlying array is large enough to hold at least minCapacity elements.
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > children.length) {
            // Capacity doubles, so it goes 4, 8, 16. Growing on every add would mean copying each
            // time.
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
