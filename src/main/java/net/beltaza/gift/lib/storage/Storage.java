/*
 * Key-value storage in namespaces: each entry is a flat map of string fields under a key.
 */
package net.beltaza.gift.lib.storage;

import java.util.Map;

/**
 * Speicher fuer Eintraege aus Textfeldern, nach Namensraum und Schluessel.
 */
public interface Storage {

    /** Die Felder eines Eintrags, oder null, wenn es keinen gibt. */
    Map<String, String> read(String namespace, String key);

    /** Alle Eintraege eines Namensraums: Schluessel auf Felder. */
    Map<String, Map<String, String>> readAll(String namespace);

    void write(String namespace, String key, Map<String, String> fields);

    void delete(String namespace, String key);

    /** Was geschrieben wurde, liegt danach auf der Platte. */
    void flush();

    void close();
}
