package crypto.rsa;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Random;

public class RsaCodec {

	/**
	 * Parses 4 bytes in network byte order to big integer.
	 * @param queue Byte queue
	 * @return 4 bytes parsed as a Big Integer
	 * @throws MessageParseException if fewer than 4 bytes are left in the queue
	 */
	final public static BigInteger readBigInteger(ByteQueue queue) throws MessageParseException {
        if(queue.size() < 4) throw new MessageParseException();
		return BigInteger.valueOf(
                ((queue.poll() * 0x100L
                + queue.poll()) * 0x100L
                + queue.poll()) * 0x100L
                + queue.poll());
	}
	
	/**
	 * Encodes the number as single four-byte integer in network byte order.
	 * @param integer Number to encode
	 * @return Byte queue
	 */
	final public static ByteQueue intToBuffer(BigInteger integer) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(integer.intValue());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ByteQueue(bos.toByteArray());
	}
	
	/**
	 * Decrypts a message; every four-byte block yields two plain bytes.
	 * @param key Key used to decrypt the message.
	 * @param encrypted Encrypted message.
	 * @return Byte queue with decrypted message
	 */
	final public static ByteQueue decrypt(RsaKey key, ByteQueue encrypted) {
		final BigInteger modulus = key.getModulus();
		final BigInteger exponent = key.getExponent();
		
		BigInteger plainInt = BigInteger.ZERO;
		char  c[] = new char[2];
		ByteQueue plainBuffer = new ByteQueue();

		while(true) {
			try {
				plainInt = modPow(readBigInteger(encrypted), exponent, modulus);
			} catch (MessageParseException e) {
				// When we run out of data break from loop
				break;
			}

			// Extract bytes and add them to plain text buffer
			c[0] = (char) (plainInt.shiftRight(8).intValue() & 0xFF);
			c[1] = (char) (plainInt.intValue() & 0xFF);
			plainBuffer.append(new ByteQueue(c));
		}

		return plainBuffer;
	}
	
	/**
	 * Encrypts the data two bytes at a time into four-byte blocks;
	 * an odd length is first padded with one random byte.
	 */
	final public static ByteQueue encrypt(RsaKey key, ByteQueue plainText) {
		final BigInteger modulus = key.getModulus();
		final BigInteger exponent = key.getExponent();
		
		final int padding = 1;
		
		BigInteger e = BigInteger.ZERO;
		Boolean pending = false;
		ByteQueue cipherText = new ByteQueue();
		
		Random  randomGenerator = new Random();
		
		if(plainText.size()%(2) ==(padding)) {
			plainText.add(randomGenerator.nextInt(256));
        }

		while(true) {
			for(int i = padding; i>=0;) {
				int c= plainText.poll();

			
				if(c == -1)
				{
					if (pending) {
						cipherText.append(intToBuffer(modPow(e, exponent, modulus)));
					}

					return cipherText;
				}
				else
				{
					
					
					if(i%(2) == (padding))
					{
						e = BigInteger.valueOf((c <<8) & 0xff00);
						pending = true;
					}
					else
					{
						e = e.add(BigInteger.valueOf((c & 0xff)));
						cipherText.append(intToBuffer(modPow(e, exponent, modulus)));
						pending = false;
					}

					i--;
				}
			}
		}
	
	}	

	final public static BigInteger modPow(final BigInteger base, final BigInteger exp, final BigInteger mod) {
		return base.modPow(exp, mod);
	}
	
}
