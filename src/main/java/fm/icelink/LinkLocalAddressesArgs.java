package fm.icelink;

import fm.ArrayListExtensions;
import fm.Global;

import java.util.ArrayList;

/**
 * Holds the address list for the local addresses event. Handlers reorder or remove entries through
 * index-checked calls, and the link reads the final order back.
 */
public class LinkLocalAddressesArgs extends BaseLinkArgs {
	private ArrayList<String> __localAddresses = new ArrayList<String>();
	/** 
	 * Finds the index of the specified local address. 
	 * @param address The local address.
	 * @return The index, or -1 if not found.
	*/
	public int findLocalAddressIndex(String address) {
		for (int i = 0; i < ArrayListExtensions.getCount(__localAddresses); i++) {
			if (Global.equals(ArrayListExtensions.getItem(__localAddresses).get(i), address)) {
				return i;
			}
		}
		return -1;
	}


	/** 
	 * Gets the local addresses.
	*/
	public String[] getLocalAddresses() {
		// Returns a new array, so changes to it do not affect the stored list.
		return __localAddresses.toArray(new String[0]);
	}

	public LinkLocalAddressesArgs(String[] localAddresses) {
		this();

		setLocalAddresses(localAddresses);
	}
	private LinkLocalAddressesArgs() {
		super();
	}
	/** 
	 * Removes the local address at the specified index.
	 * @param localAddressIndex The local address index.
	*/
	public boolean removeLocalAddress(int localAddressIndex) {
		// An out-of-range index changes nothing and returns false.
		if (localAddressIndex >= 0 && localAddressIndex < ArrayListExtensions.getCount(__localAddresses)) {
			ArrayListExtensions.removeAt(__localAddresses, localAddressIndex);
			return true;
		}
		else {
			return false;
		}
	}


	/** 
	 * Sets the local addresses.
	*/
	public void setLocalAddresses(String[] value) {
		// Replaces the list with a fresh copy, so later edits never touch the caller's array.
		ArrayList<String> list = new ArrayList<String>();
		ArrayListExtensions.addRange(list, value);
		__localAddresses = list;
	}


	/** 
	 * Swaps the local addresses at the specified indexes.
	 * @param localAddressIndex1 The first local address index.
	 * @param localAddressIndex2 The second local address index.
	*/
	public boolean swapLocalAddresses(int localAddressIndex1, int localAddressIndex2) {
		// Both indexes must be in range or nothing changes. Swapping an index with itself is
		// allowed and returns true.
		if (localAddressIndex1 >= 0 && localAddressIndex1 < ArrayListExtensions.getCount(__localAddresses) && localAddressIndex2 >= 0 && localAddressIndex2 < ArrayListExtensions.getCount(__localAddresses)) {
			String temp = ArrayListExtensions.getItem(__localAddresses).get(localAddressIndex1);
			ArrayListExtensions.getItem(__localAddresses).set(localAddressIndex1, ArrayListExtensions.getItem(__localAddresses).get(localAddressIndex2));
			ArrayListExtensions.getItem(__localAddresses).set(localAddressIndex2, temp);
			return true;
		}
		else {
			return false;
		}
	}
}
