package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable list of int values.
 */
public class IntVector {

	private int[] data = new int[8];
	private int size;

	public void add(int v)
	{
		if (size == data.length) {
			// Capacity starts at 8 and doubles when full (8, 16, 32), so size is never 0 here.
			data = Arrays.copyOf(data, 2 * size);
		}
		data[size++] = v;
	}

	public int get(int index)
	{
		// A negative index fails on the array access below instead.
		if (index >= size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return data[index];
	}

	public int size()
	{
		return size;
	}

	public boolean contains(int v)
	{
		return indexOf(v) >= 0;
	}

	/**
	 * Removes the first element equal to v, if any.
	 */
	public void remove(int v)
	{
		int i = indexOf(v);
		if (i >= 0) {
			System.arraycopy(data, i + 1, data, i, size - i - 1);
			size--;
		}
	}

	public void clear()
	{
		// Keeps the capacity; later adds overwrite the old values.
		size = 0;
	}

	/**
	 * The elements in order, as a new array.
	 */
	public int[] toArray()
	{
		return Arrays.copyOf(data, size);
	}

	private int indexOf(int v)
	{
		for (int i = 0; i < size; i++) {
			if (data[i] == v) {
				return i;
			}
		}
		return -1;
	}
}
