/*
 * Maps each cipher suite to a fixed integer code and back, using a static table filled once when
 * the enum loads.
 */
package fm.icelink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
* Cipher suites.
*/
public enum CipherSuite
{
		/**
		* AES-128-CBC-SHA.
		*/
		Aes128Sha(1),
		/**
		* DH-RSA-AES128-SHA.
		*/
		DhRsaAes128Sha(2),
		/**
		* ECDH-RSA-AES128-SHA.
		*/
		EcdhRsaAes128Sha(3),
		/**
		* DHE-RSA-AES128-SHA.
		*/
		DheRsaAes128Sha(4),
		/**
		* ECDHE-RSA-AES128-SHA.
		*/
		EcdheRsaAes128Sha(5),
		/**
		* ECDHE-ECDSA-AES128-SHA.
		*/
		EcdheEcdsaAes128Sha(6);
		
		private final int value;
		private static final Map<Integer, CipherSuite> lookup = new HashMap<Integer, CipherSuite>();
		
		static
		{
			// Runs after every constant is built; the six codes 1 to 6 are distinct, so no entry
			// overwrites another.
			for (CipherSuite s : EnumSet.allOf(CipherSuite.class))
			{
				lookup.put(s.getAssignedValue(), s);
			}
		}
		
		/**
		* Get assigned value.
		*/
		public int getAssignedValue()
		{
			return value;
		}
		private CipherSuite(int value)
		{
			this.value = value;
		}
		/**
		* Get by assigned value.
		*/
		public static CipherSuite getByAssignedValue(int assignedValue)
		{
			// Returns null for a code with no constant, such as 0 or 7.
			return lookup.get(assignedValue);
		}
}
