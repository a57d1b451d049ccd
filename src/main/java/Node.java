public final class Node {
    public int type;
    public int state;
    public int[] coords;
    public int[] params;
    public Node prev;
    public Node next;
    public int weight;
    public int[] values;
    public int index;

    /**
     * Builds an empty sentinel that is linked to itself, with type -1 and the lowest weight.
     */
    public Node() {
        this.coords = new int[3];
        this.params = new int[3];
        this.type = -1;
        this.next = this;
        this.prev = this;
        this.weight = Integer.MIN_VALUE;
    }

    /**
     * prev and next stay null until the node is linked.
     */
    public Node(int type) {
        this.coords = new int[3];
        this.params = new int[3];
        this.type = type;
    }
}
