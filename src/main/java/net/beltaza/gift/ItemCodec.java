/*
 * Turns one ItemStack into Base64 text for storage and back. encode prefers the byte methods of
 * ItemStack when the server has them and marks that output with the prefix, otherwise it writes a
 * Bukkit object stream; decode uses the prefix to pick the reader. Both reflective methods are
 * looked up once when the class loads, and null stands for a server without them.
 */
package net.beltaza.gift;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Wandelt einen Gegenstand in eine Zeichenkette und zurueck.
 *
 * <p>Bietet der Server die Paper-Methoden fuer Bytes an, wird damit geschrieben und
 * das Ergebnis mit {@code p1:} markiert. Sonst wird der Gegenstand mit
 * {@code BukkitObjectOutputStream} geschrieben. Beides wird als Base64 abgelegt.
 */
final class ItemCodec {

    private ItemCodec() { }

    /** Markiert Eintraege, die ueber die Paper-Byte-Methoden geschrieben wurden. */
    private static final String PAPER_PREFIX = "p1:";

    /** {@code ItemStack#serializeAsBytes()} - nur bei Paper vorhanden. */
    private static final Method PAPER_WRITER = findPaperWriter();


    static String encode(ItemStack stack) {
        // Any failure on this path, reflective or thrown at runtime, falls through to the object
        // stream instead of failing the call.
        if (PAPER_WRITER != null) {
            try {
                byte[] data = (byte[]) PAPER_WRITER.invoke(stack);
                return PAPER_PREFIX + Base64.getEncoder().encodeToString(data);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Nicht weiter tragisch - dann geht es ueber den alten Weg.
            }
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(buffer)) {
            out.writeObject(stack);
        } catch (Exception e) {
            // Only the fallback can fail the call; the caller gets an IllegalStateException naming
            // the item type.
            throw new IllegalStateException("Gegenstand liess sich nicht speichern: " + stack.getType(), e);
        }
        return Base64.getEncoder().encodeToString(buffer.toByteArray());
    }


    /**
     * Liest einen Gegenstand aus einer Zeichenkette.
     *
     * @return {@code null}, wenn der Text leer ist oder nicht gelesen werden konnte.
     */
    static ItemStack decode(String text) {
        if (text == null || text.isEmpty()) return null;

        if (text.startsWith(PAPER_PREFIX)) {
            try {
                // Malformed Base64 after the prefix yields null; a server without the reader also
                // yields null through paper.
                return paper(Base64.getDecoder().decode(text.substring(PAPER_PREFIX.length())));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        byte[] data;
        try {
            data = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // Zuerst das Bukkit-Format, danach ein Versuch mit den Paper-Bytes ohne Markierung.
        try (ByteArrayInputStream buffer = new ByteArrayInputStream(data);
             BukkitObjectInputStream in = new BukkitObjectInputStream(buffer)) {
            // If the stream holds something other than an ItemStack, or reading throws, the same
            // bytes are tried as unmarked byte-method data.
            if (in.readObject() instanceof ItemStack stack) return stack;
        } catch (Exception ignored) { }

        return paper(data);
    }


    /** {@code ItemStack.deserializeBytes(byte[])} - nur bei Paper vorhanden. */
    private static final Method PAPER_READER = findPaperReader();

    /**
     * Liest Paper-Bytes; ohne Paper-Methode oder bei einem Fehler {@code null}.
     */
    private static ItemStack paper(byte[] data) {
        // Entries written with the byte methods cannot be read on a server that lacks them; they
        // decode to null.
        if (PAPER_READER == null) return null;

        try {
            // The cast to Object passes the array as the single argument instead of spreading it
            // as varargs.
            return PAPER_READER.invoke(null, (Object) data) instanceof ItemStack stack ? stack : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Bukkit.getLogger().warning("[SKGift] An entry in the old Paper format could not be read: " + e);
            return null;
        }
    }


    private static Method findPaperWriter() {
        try {
            // A missing method is not an error here; null turns the byte path off in encode.
            return ItemStack.class.getMethod("serializeAsBytes");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Method findPaperReader() {
        try {
            return ItemStack.class.getMethod("deserializeBytes", byte[].class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
