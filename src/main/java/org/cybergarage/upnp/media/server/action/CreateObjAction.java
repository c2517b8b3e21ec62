/*
 * Handles a ContentDirectory CreateObject request. The constructor parses the Elements argument as
 * XML into one node tree, and the handler then rewrites that tree. The item gets an id hashed from
 * its title, the title gains an extension taken from the res protocolInfo, and res gets an
 * importUri on the local address and port. createObjectActionReceived runs these steps in order
 * and returns the edited tree as the Result argument.
 */
package org.cybergarage.upnp.media.server.action;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.cybergarage.upnp.Action;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

/**
 * <p>
 * Creates an object within the ContentDirectory service from the item
 * description provided by the Elements argument.
 */
public class CreateObjAction extends Action {

	private static String TAG = "CreateObjAction";
	public static final String OBJECT_ID = "ObjectID";
	/**
	 * Root of the parsed Elements XML. It stays null if parsing fails, and every item accessor
	 * below dereferences it, so all of them require a successful parse.
	 */
	private Node mElementNode;
	/**
	 * Set by setItemTitle to the stripped title plus the type, and still readable after the title
	 * in the node has been rewritten.
	 */
	public String mFilename;
	/**
	 * 
	 * Construction. Create an instance of this class directly from the input
	 * action (derived from the base class), and uses the information stored
	 * within the base class to retrieve the Elements argument from a
	 * CreateObject action to form the Node from.
	 * 
	 * @param action
	 *            input action reference to base on.
	 * 
	 */
	public CreateObjAction(Action action) {
		super(action);
		setLocalHostAddress(action.getLocalHostAddress());
		setLocalPort(action.getLocalPort());
		String elements = getArgument("Elements").getValue();
		Debug.d(TAG, "==========1111==========");
		Debug.d(TAG, "===Elements = "+elements);
	    ByteArrayInputStream inStream=new ByteArrayInputStream(elements.getBytes(StandardCharsets.UTF_8));
	    XmlPullParser parser = new XmlPullParser();
	    try {
	    	mElementNode = parser.parse(inStream);
	    	Debug.d(TAG, "===mElementNode ="+mElementNode.toString());
		} catch (ParserException e) {
			Debug.d(TAG, "ParserException ="+e.getMessage());
		}
		
	}

	/**
	 * Handles a CreateObject action received from a client. An object ID is
	 * derived from the item title and returned as the ObjectID argument; the
	 * item gets that id, its title gets the file extension, its res element
	 * gets an importUri, and the updated item is returned as the Result
	 * argument.
	 */
	public boolean createObjectActionReceived() {
		Debug.d(TAG, "===title="+getItemTitle());
		Debug.d(TAG, "===class="+getItemClass());
		Debug.d(TAG, "===date="+getItemDate());
		Debug.d(TAG, "===isRestricted="+isRestricted());
		// The id is computed from the title before setItemTitle rewrites it. setResult runs last
		// because it serializes the node, so any edit made after it would not reach Result.
		String objId = createObjectIdByTitle(getItemTitle()); 
		setArgumentValue(CreateObjAction.OBJECT_ID, objId);

		setItemId(objId);
		setItemTitle();
		setImportUri(objId);
        setResult();
        
		return true;
	}
	
	/**
	 * Create a name-based object ID from the title.
	 */
    private String createObjectIdByTitle(String title) {
        // Name-based UUIDs are deterministic, so two items with the same title get the same id;
        // getBytes uses the platform default charset.
        return UUID.nameUUIDFromBytes(title.getBytes()).toString();
    }
    
	public String getItemTitle() {
		return mElementNode.getNode("item").getNode("dc:title").getValue();
	}
	public void  setItemTitle() {
		mFilename = (baseName(getItemTitle())+"."+getType());
		mElementNode.getNode("item").getNode("dc:title").setValue(mFilename);
	}
	
	public String getItemDate() {
		return mElementNode.getNode("item").getNodeValue("dc:date");
	}
	
	public String getItemClass(){
		return mElementNode.getNode("item").getNodeValue("upnp:class");
	}
	
	public void setItemId(String value){
		 mElementNode.getNode("item").setAttribute("id", value);
	}	
	public boolean isRestricted(){
		 int val = mElementNode.getNode("item").getAttributeIntegerValue("restricted");
		 // Any positive value of the restricted attribute counts as restricted; zero or a negative
		 // value does not.
		 if(val >0)
			 return true; 
		 else
			 return false;
	}
	
	public String getProtocolInfo(){
		 return mElementNode.getNode("item").getNode("res").getAttributeValue("protocolInfo");
	}
	/**
	 * Should be this 'http://x.x.x.x:port/ImportContent/id'
	 */
	public void setImportUri(String id){
		// The address and port are the ones the constructor copied from the incoming action.
		String uri = "http://" + getLocalHostAddress()
				  + ":" + getLocalPort() + "/ImportContent/"+id;
		Debug.d(TAG, "====>uri="+uri);
		 mElementNode.getNode("item").getNode("res").setAttribute("importUri",
				 							uri);
	}

	/**
	 * Takes the third colon-separated field of protocolInfo and keeps what follows its last slash,
	 * so "http-get:*:audio/mpeg:*" gives "mpeg". Returns null if protocolInfo is missing or has
	 * fewer than three fields.
	 */
	public String getType(){
		String value = null;
		String protocolInfo = getProtocolInfo();
    	try{
    		String[] fields = protocolInfo.split(":");
    		if(fields.length > 2)
    		{
    			int lastSlash = fields[2].lastIndexOf("/");
    			value = fields[2].substring(lastSlash+1);
    		}
    	}catch(NullPointerException e){
    		Debug.d(TAG, "NullPointerException accured");
    	}
		return value;
	}
	
	 public void setResult(){
		 setArgumentValue("Result", mElementNode.toString());
	 }
	 
	/**
	 * Get the target filename corresponding to the object.
	 */
	public String getTargetFilename(){
		// Derives the name from the title currently in the node, so the result depends on whether
		// setItemTitle has already run.
		return (baseName(getItemTitle())+"."+getType());
	}

	/**
	 * Get the last path segment of the given name.
	 */
	private static String baseName(String name) {
		if (name == null)
			return null;
		// Cuts at the later of the last '/' and the last '\\', so "a/b\\c.mp3" gives "c.mp3". With
		// neither present, idx is -1 and the whole name is kept.
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx + 1);
	}
}
