/*
 * Keeps one RsaKey, the constructor's second argument, and returns it unchanged from getKey.
 */
package crypto.rsa;

public class RsaKeyHolder {

	private final RsaKey key;
	
	public RsaKeyHolder(RsaKey kp, RsaKey kq) {
		key = kq;
	}

	public RsaKey getKey() {
		return key;
	}
	
}
