// Stand-in for the integer-keyed map that the loader keeps its pending calls in: hands on to
// android.util.SparseArray.
package collection;

import android.util.SparseArray;

public class SparseMap extends SparseArray<Object> {
}
