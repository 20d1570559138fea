/*
 * Pairs a child document's display name with its MIME type, as queryChildren reads them.
 */
package app.storage;

class DocumentEntry{
	public String name;
	public String mimeType;
	public DocumentEntry(String name,String mimeType){
		this.name=name;
		this.mimeType=mimeType;
	}

}
