package app.gltf.loader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds named child tags in insertion order and writes them followed by a zero byte that closes
 * the group.
 */
public class CompoundTag extends Tag {
    private Tag[] children;
    private int size;

    public CompoundTag(String name) {
        setName(name);
        this.children = new Tag[4];
        this.size = 0;
    }

    @Override
    public int getTagId() {
        return 10;
    }

    /**
     * Children are appended in the order added, and duplicates are stored as given.
     */
    public void add(Tag tag) {
        ensureCapacity(size + 1);
        children[size++] = tag;
    }

    @Override
    protected void writePayload(DataOutputStream stream) throws IOException {
        for (int i = 0; i < size; i++) {
            children[i].write(stream, false);
        }
        // The terminating zero byte marks where the children end, so it must come after the last
        // child.
        stream.writeByte(0);
    }

    /**
     * Returns a read-only snapshot, so tags added later do not appear in an already returned list.
     */
    public List<Tag> getChildren() {
        List<Tag> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(children[i]);
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Grows by doubling, e.g. from 4 to 8 slots on the fifth add. Only the first size slots are
     * copied.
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
