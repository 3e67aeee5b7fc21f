/*
 * Nodes live in three parallel arrays indexed by node number, with node 0 as the root and -1
 * marking a missing child. insert walks from bit 31 downward, reusing nodes that exist and adding
 * nodes as needed. find follows the address bits the same way and remembers the deepest range it
 * passes. Capacity starts at 1024 and doubles when full.
 */
package com.prinevia.zdetection.utils;

/*
 Binary trie over 32-bit IPv4 addresses. Each inserted prefix stores a range, and a lookup
 returns the range of the longest prefix that matches the address.
 */
public class BitTrie {

    /**
     * Child indices for a 0 bit (left) and a 1 bit (right); values holds the range stored at a
     * node, or null when it has none.
     */
    private int left[];
    private int right[];
    /**
     * nodeCount is the next free index, so nodes 0 to nodeCount-1 are in use; capacity is the
     * length of all three arrays.
     */
    private int nodeCount;
    private int capacity;
    private ZVpnSettings.AddressRange values[];

    public BitTrie() {
        allocate(1024);
    }

    /**
     * Grows all three arrays together so each node index stays valid. It runs only when nodeCount
     * equals capacity, so copying capacity entries keeps every node.
     */
    private void expand() {
        int new_size = capacity * 2;

        int new_left[] = new int[new_size];
        System.arraycopy(left, 0, new_left, 0, capacity);
        left = new_left;

        int new_right[] = new int[new_size];
        System.arraycopy(right, 0, new_right, 0, capacity);
        right = new_right;

        ZVpnSettings.AddressRange new_values[] = new ZVpnSettings.AddressRange[new_size];
        System.arraycopy(values,0,new_values,0,capacity);
        values = new_values;

        capacity = new_size;
    }

    private void allocate(int size) {
        capacity = size;

        left = new int[capacity];
        right = new int[capacity];
        values = new ZVpnSettings.AddressRange[capacity];

        // The root starts with no children, and a range stored on it matches every address.
        nodeCount = 1;
        left[0] = -1;
        right[0] = -1;
        values[0 ] = null;
    }

    public ZVpnSettings.AddressRange find(long address) {
        long mask = (long) 1 << 31;
        ZVpnSettings.AddressRange last_found = null;
        int cur = 0;
        while (cur != -1) {
            if (values[cur] != null) {
                last_found = values[cur];
            }
            if ((address & mask) != 0) {
                cur = right[cur];
            } else {
                cur = left[cur];
            }

            mask >>= 1;
        }

        return last_found;
    }

    /**
     * cidr acts as a netmask: each leading 1 bit from bit 31 adds one level, so 0xFFFFFF00 stores
     * value 24 levels deep. A mask with bit 31 clear stores it on the root, and the same prefix
     * inserted twice keeps the last value.
     */
    public void insert(long address, long cidr, ZVpnSettings.AddressRange value) {
        int cur = 0;
        long bit_mask = (long) 1 << 31;
        int next = 0;
        while ((bit_mask & cidr) != 0) {
            if ((address & bit_mask) != 0) {
                next = right[cur];
            } else {
                next = left[cur];
            }

            if (next == -1) {
                break;
            }
            bit_mask >>= 1;

            cur = next;
        }

        // next is still not -1 only when the whole masked path already existed.
        if (next != -1) {
            values[cur] = value;
        } else {
            // Starts at the bit where the walk stopped and creates one node for each remaining
            // mask bit.
            while ((bit_mask & cidr) != 0) {
                if (nodeCount == capacity) {
                    expand();
                }

                int new_node = nodeCount;
                values[new_node] = null;
                right[new_node] = -1;
                left[new_node] = -1;

                if ((address & bit_mask) != 0) {
                    right[cur] = new_node;
                } else {
                    left[cur] = new_node;
                }

                bit_mask >>= 1;
                ++nodeCount;
                cur = new_node;
            }

            values[cur] = value;
        }
    }
}
