package dof.keycloak.security;

import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jboss.logging.Logger;

/**
 * Utility class untuk memverifikasi hash password dari sistem .NET
 * ASP.NET Identity menggunakan PBKDF2 dengan parameter khusus:
 * - HashAlgorithm: HMACSHA1 (default), SHA256
 * - IterationCount: 1000 (default)
 * - SaltSize: 16 bytes
 * - Format hash: [marker (1 byte)] + [salt (16 bytes)] + [subkey (32 bytes)]
 */
public class AspNetIdentityV2Hasher {

    private static final Logger logger = Logger.getLogger(AspNetIdentityV2Hasher.class);

    // Konstanta untuk parameter dan ukuran komponen hash
    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATION_COUNT = 1000;
    private static final int SALT_SIZE = 16;
    /**
     * TOTAL_SIZE derives from these constants, so changing either size changes which stored hashes
     * pass the format check.
     */
    private static final int SUBKEY_LEN = 32;

    // .NET v2 berformat: byte 0 = 0 (format marker), bytes 1-16 = salt, bytes 17-48 = subkey
    // Total length: 1 + 16 + 32 = 49 bytes
    private static final int TOTAL_SIZE = 1 + SALT_SIZE + SUBKEY_LEN;

    /**
     * Verifikasi apakah plaintext password cocok dengan hashed password ASP.NET
     *
     * @param password Password dalam bentuk plaintext
     * @param hashedPassword Hash password dari sistem .NET
     * @return true jika password cocok, false jika tidak
     */
    public static boolean verifyPassword(String password, String hashedPassword) {
        // Only null is rejected here, so empty strings continue to decoding and derivation.
        if (password == null || hashedPassword == null) {
            logger.warn("Password atau hash kosong, verifikasi gagal");
            return false;
        }

        try {
            logger.infof("Memverifikasi password dengan ASP.NET Identity v2 hasher (.NET 4.5)");
            logger.infof("Hash length: %d", hashedPassword.length());

            // Decode base64 password hash
            byte[] hashedPasswordBytes = Base64.getDecoder().decode(hashedPassword);

            // Verifikasi format .NET v2
            if (hashedPasswordBytes.length != TOTAL_SIZE || hashedPasswordBytes[0] != 0x00) {
                // The length test comes first, so an empty decoded array reaches here, and the
                // hashedPasswordBytes[0] argument then throws. The catch below still turns that
                // into false.
                logger.warnf("Hash tidak sesuai format ASP.NET Identity v2. Length: %d, First byte: %02x",
                        hashedPasswordBytes.length, hashedPasswordBytes[0]);
                return false;
            }

            // Ekstrak salt (16 bytes) dari hash, mulai dari byte ke-1
            byte[] salt = new byte[SALT_SIZE];
            System.arraycopy(hashedPasswordBytes, 1, salt, 0, SALT_SIZE);

            // Ekstrak ekspektasi hasil hashing (32 bytes) 
            byte[] expectedSubkey = new byte[SUBKEY_LEN];
            System.arraycopy(hashedPasswordBytes, 1 + SALT_SIZE, expectedSubkey, 0, SUBKEY_LEN);

            logger.debugf("Salt length: %d", salt.length);
            logger.debugf("Expected subkey length: %d", expectedSubkey.length);

            // Generate hash dengan PBKDF2
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
            // Key length is given in bits: 32 × 8 = 256, which yields a 32-byte subkey, the same
            // length as expectedSubkey.
            KeySpec spec = new PBEKeySpec(
                    password.toCharArray(),
                    salt,
                    ITERATION_COUNT,
                    SUBKEY_LEN * 8); // key length dalam bits
            SecretKey key = factory.generateSecret(spec);
            byte[] actualSubkey = key.getEncoded();

            logger.debugf("Generated subkey length: %d", actualSubkey.length);

            // Bandingkan dengan constant-time comparison untuk mencegah timing attacks
            boolean matches = MessageDigest.isEqual(expectedSubkey, actualSubkey);

            // A match needs all 49 decoded bytes to pass the length and marker check, with the
            // marker at offset 0, salt at offsets 1-16 and subkey at offsets 17-48. Bad Base64, an
            // unknown algorithm or a failed index all end in the catch and return false.
            if (matches) {
                logger.infof("✅ PASSWORD MATCH! Verifikasi berhasil dengan %s, %d iterasi", ALGORITHM, ITERATION_COUNT);
            } else {
                logger.warnf("❌ PASSWORD MISMATCH! Hash tidak cocok");
            }

            return matches;
        } catch (Exception e) {
            logger.errorf("Error verifying ASP.NET Identity v2 password: %s", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Variasi verifyPassword dengan lebih banyak pilihan untuk kompatibilitas maksimum
     */
    public static boolean verifyPasswordAdvanced(String password, String hashedPassword) {
        if (password == null || hashedPassword == null) {
            return false;
        }

        // verifyPassword swallows its own errors. A hash that is not valid Base64 comes back false
        // there, then fails again in the decode below and lands in this catch.
        try {
            logger.infof("Memulai verifikasi password dengan pendekatan fleksibel");

            // Cek verifikasi standar
            boolean standardResult = verifyPassword(password, hashedPassword);
            if (standardResult) {
                logger.infof("Verifikasi standar berhasil");
                return true;
            }

            logger.infof("Verifikasi standar gagal, mencoba dengan parameter alternatif");

            // Decode untuk mencoba metode alternatif
            byte[] hashedPasswordBytes = Base64.getDecoder().decode(hashedPassword);

            // Alternative parameters are tried only for hashes with the same 49-byte layout and
            // zero marker as the standard path.
            if (hashedPasswordBytes.length != TOTAL_SIZE || hashedPasswordBytes[0] != 0x00) {
                logger.warnf("Semua metode verifikasi gagal");
                return false;
            }

            byte[] salt = new byte[SALT_SIZE];
            byte[] expectedSubkey = new byte[SUBKEY_LEN];

            System.arraycopy(hashedPasswordBytes, 1, salt, 0, SALT_SIZE);
            System.arraycopy(hashedPasswordBytes, 1 + SALT_SIZE, expectedSubkey, 0, SUBKEY_LEN);

            // Coba dengan iterasi yang berbeda - kemungkinan besar yang benar adalah 1000, tetapi
            // mungkin ada kasus khusus dengan iterasi yang berbeda
            int[] iterations = { ITERATION_COUNT, 10000, 500, 5000, 2000};

            // Coba dengan algoritma yang berbeda
            String[] algorithms = {ALGORITHM, "PBKDF2WithHmacSHA256"};

            for (String algorithm : algorithms) {
                for (int iteration : iterations) {
                    // Encoding hanya dipakai untuk memeriksa panjang password; kunci diturunkan dari karakter password
                    String[] encodings = {"UTF-8", "ISO-8859-1", "windows-1252"};

                    for (String encoding : encodings) {
                        // This inner catch makes a failure in one combination, such as an
                        // unsupported algorithm or charset name, skip only that combination.
                        try {
                            logger.debugf("Mencoba dengan %s, %d iterasi, encoding %s",
                                    algorithm, iteration, encoding);

                            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
                            KeySpec spec = new PBEKeySpec(
                                    password.getBytes(encoding).length > 0 ? password.toCharArray() : new char[0],
                                    salt,
                                    iteration,
                                    SUBKEY_LEN * 8);

                            SecretKey key = factory.generateSecret(spec);
                            byte[] actualSubkey = key.getEncoded();

                            // The first matching combination returns, so the array order decides
                            // which parameters are reported.
                            if (MessageDigest.isEqual(expectedSubkey, actualSubkey)) {
                                logger.infof("✅ BERHASIL: Password cocok dengan %s, %d iterasi, encoding %s",
                                        algorithm, iteration, encoding);
                                return true;
                            }
                        } catch (Exception e) {
                            // Lanjutkan ke kombinasi berikutnya
                            logger.debugf("Gagal dengan kombinasi %s/%d/%s: %s",
                                    algorithm, iteration, encoding, e.getMessage());
                        }
                    }
                }
            }

            // Jika sampai di sini, semua upaya gagal
            logger.warnf("Semua metode verifikasi gagal");
            return false;

        } catch (Exception e) {
            logger.errorf("Error dalam verifikasi lanjutan: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Helper untuk konversi bytes ke string hex untuk debugging
     */
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned, for
        // example -1 as "ff". A 16-byte salt gives 32 characters.
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }
}
