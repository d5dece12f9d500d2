/*
 * Immutable pair of an RSA modulus and exponent; RsaCodec reads both to run modPow on every block.
 */
package crypto.rsa;

import java.math.BigInteger;

public class RsaKey {

	private final BigInteger modulus;
	private final BigInteger exponent;
	
	public RsaKey(BigInteger mod, BigInteger exp) {
		modulus = mod;
		exponent = exp;
	}

	public BigInteger getExponent() {
		return exponent;
	}

	public BigInteger getModulus() {
		return modulus;
	}

}
