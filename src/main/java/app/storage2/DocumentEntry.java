/*
 * Pairs a child document's display name with its MIME type, as read by queryChildNames.
 */
package app.storage2;

class DocumentEntry {
    public String displayName;
    public String mimeType;

    public DocumentEntry(String displayName, String mimeType) {
        this.displayName = displayName;
        this.mimeType = mimeType;
    }
}
