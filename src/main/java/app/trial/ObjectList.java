/*
 * Keeps objects in order in an array that grows by a fixed increment when full. size counts the
 * used slots, and remove shifts later items left.
 */
package app.trial;

public final class ObjectList {
    private Object[] items;
    private int increment;
    public int size;

    public ObjectList(int capacity, int increment) {
        this.items = new Object[capacity];
        this.increment = increment;
    }

    public final void add(Object o) {
        if (size == items.length) {
            // With an increment of 0 the new array is no larger, and the store below throws.
            Object[] grown = new Object[items.length + increment];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = o;
    }

    public final Object get(int index) {
        return items[index];
    }

    public final void remove(int index) {
        // With size 4 and index 1, this copies items 2 and 3 one slot left.
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
