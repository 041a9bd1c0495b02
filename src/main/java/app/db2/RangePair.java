package app.db2;

/**
 * Holds a pair of ints. The selector constructor always makes second one above first.
 */
public final class RangePair {
    public int selector;
    public final int first;
    public final int second;

    public RangePair(int selector) {
        // firstFor has no side effects, so both calls agree: selector 3 gives 4 and 5, and
        // selector 9 gives 1 and 2.
        this(firstFor(selector), firstFor(selector) + 1);
        // Only this constructor sets selector; the two-int constructor leaves it 0.
        this.selector = selector;
    }

    public RangePair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    // Selectors 1 to 5 start one above themselves; any other selector starts at 1.
    private static int firstFor(int selector) {
        switch (selector) {
            case 1: {
                return 2;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 6;
            }
        }

        return 1;
    }
}
