/*
 * The media center's UPnP media server: a MediaServer:1 device with ContentDirectory and
 * ConnectionManager. It shares the folders given to addContentDirectory, either as folders under
 * the root ("dir" mode) or as photo, music and video views of their media files ("disk" mode).
 * Object ids are the files' paths ("0" is the root); Browse answers DIDL-Lite whose res URLs this
 * server serves with the files' bytes. CreateObject goes through CreateObjAction, and the file then
 * posted to the importUri it gives is stored in the container named by ContainerID, or else in the
 * first shared folder. DirList is the list of shared paths that the screens keep and save.
 */
package org.eltavan.upnp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.upnp.media.server.action.CreateObjAction;
import org.cybergarage.upnp.media.server.directory.file.FileDirectory;
import org.cybergarage.upnp.media.server.object.ContentNode;
import org.cybergarage.upnp.media.server.object.ContentNodeList;
import org.cybergarage.upnp.media.server.object.DIDLLiteNode;
import org.cybergarage.upnp.media.server.object.Format;
import org.cybergarage.upnp.media.server.object.FormatObject;
import org.cybergarage.upnp.media.server.object.format.AUDIOFormat;
import org.cybergarage.upnp.media.server.object.format.PhotoFormat;
import org.cybergarage.upnp.media.server.object.format.VIDEOFormat;
import org.cybergarage.upnp.media.server.object.item.dc.DcItemNode;
import org.cybergarage.util.Debug;

public class MediaGate extends Device {
	private static final String TAG = "MediaGate";
	public static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
	private static final String ROOT_ID = "0";
	private static final String CONTENT_URI = "/content";
	/**
	 * The importUri of an announced object is this prefix followed by its object id;
	 * httpRequestReceived strips the prefix to find the pending file.
	 */
	private static final String IMPORT_URI = "/ImportContent/";
	/** Disk mode's views under the root: id, title and the class prefix of the items each lists. */
	private static final String[][] DISK_VIEWS = {
		{"photo", "Photo", "object.item.imageItem"},
		{"music", "Music", "object.item.audioItem"},
		{"video", "Video", "object.item.videoItem"}};

	/**
	 * The service types here are the keys the constructor uses to load each SCPD, so the
	 * description and those keys must stay in step.
	 */
	private static final String DESCRIPTION =
		"<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
		+ "<device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
		+ "<friendlyName>MediaGate</friendlyName><manufacturer>Eltavan</manufacturer><modelName>MediaGate</modelName>"
		+ "<UDN>uuid:4d656469-6147-6174-652d-</UDN><serviceList>"
		+ "<service><serviceType>" + CONTENT_DIRECTORY + "</serviceType><serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
		+ "<SCPDURL>/ContentDirectory/scpd.xml</SCPDURL><controlURL>/ContentDirectory/control</controlURL><eventSubURL>/ContentDirectory/event</eventSubURL></service>"
		+ "<service><serviceType>" + CONNECTION_MANAGER + "</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId>"
		+ "<SCPDURL>/ConnectionManager/scpd.xml</SCPDURL><controlURL>/ConnectionManager/control</controlURL><eventSubURL>/ConnectionManager/event</eventSubURL></service>"
		+ "</serviceList></device></root>";

	/**
	 * Lists the ContentDirectory actions that actionControlReceived answers; the state variables
	 * give each argument's type, so Browse's counts are ui4.
	 */
	private static final String CDS_SCPD =
		"<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>"
		+ action("GetSearchCapabilities", "SearchCaps", "out", "SearchCapabilities")
		+ action("GetSortCapabilities", "SortCaps", "out", "SortCapabilities")
		+ action("GetSystemUpdateID", "Id", "out", "SystemUpdateID")
		+ action("Browse", "ObjectID", "in", "A_ARG_TYPE_ObjectID", "BrowseFlag", "in", "A_ARG_TYPE_BrowseFlag",
			"Filter", "in", "A_ARG_TYPE_Filter", "StartingIndex", "in", "A_ARG_TYPE_Index",
			"RequestedCount", "in", "A_ARG_TYPE_Count", "SortCriteria", "in", "A_ARG_TYPE_SortCriteria",
			"Result", "out", "A_ARG_TYPE_Result", "NumberReturned", "out", "A_ARG_TYPE_Count",
			"TotalMatches", "out", "A_ARG_TYPE_Count", "UpdateID", "out", "A_ARG_TYPE_UpdateID")
		+ action("CreateObject", "ContainerID", "in", "A_ARG_TYPE_ObjectID", "Elements", "in", "A_ARG_TYPE_Result",
			"ObjectID", "out", "A_ARG_TYPE_ObjectID", "Result", "out", "A_ARG_TYPE_Result")
		+ "</actionList><serviceStateTable>"
		+ variable("SearchCapabilities", "string") + variable("SortCapabilities", "string")
		+ "<stateVariable sendEvents=\"yes\"><name>SystemUpdateID</name><dataType>ui4</dataType></stateVariable>"
		+ variable("A_ARG_TYPE_ObjectID", "string") + variable("A_ARG_TYPE_Result", "string")
		+ "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_BrowseFlag</name><dataType>string</dataType><allowedValueList>"
		+ "<allowedValue>BrowseMetadata</allowedValue><allowedValue>BrowseDirectChildren</allowedValue></allowedValueList></stateVariable>"
		+ variable("A_ARG_TYPE_Filter", "string") + variable("A_ARG_TYPE_SortCriteria", "string")
		+ variable("A_ARG_TYPE_Index", "ui4") + variable("A_ARG_TYPE_Count", "ui4") + variable("A_ARG_TYPE_UpdateID", "ui4")
		+ "</serviceStateTable></scpd>";

	private static final String CMS_SCPD =
		"<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>"
		+ action("GetProtocolInfo", "Source", "out", "SourceProtocolInfo", "Sink", "out", "SinkProtocolInfo")
		+ action("GetCurrentConnectionIDs", "ConnectionIDs", "out", "CurrentConnectionIDs")
		+ action("GetCurrentConnectionInfo", "ConnectionID", "in", "A_ARG_TYPE_ConnectionID",
			"RcsID", "out", "A_ARG_TYPE_RcsID", "AVTransportID", "out", "A_ARG_TYPE_AVTransportID",
			"ProtocolInfo", "out", "A_ARG_TYPE_ProtocolInfo", "PeerConnectionManager", "out", "A_ARG_TYPE_ConnectionManager",
			"PeerConnectionID", "out", "A_ARG_TYPE_ConnectionID", "Direction", "out", "A_ARG_TYPE_Direction",
			"Status", "out", "A_ARG_TYPE_ConnectionStatus")
		+ "</actionList><serviceStateTable>"
		+ variable("SourceProtocolInfo", "string") + variable("SinkProtocolInfo", "string") + variable("CurrentConnectionIDs", "string")
		+ variable("A_ARG_TYPE_ConnectionStatus", "string") + variable("A_ARG_TYPE_ConnectionManager", "string")
		+ variable("A_ARG_TYPE_Direction", "string") + variable("A_ARG_TYPE_ProtocolInfo", "string")
		+ variable("A_ARG_TYPE_ConnectionID", "i4") + variable("A_ARG_TYPE_AVTransportID", "i4") + variable("A_ARG_TYPE_RcsID", "i4")
		+ "</serviceStateTable></scpd>";

	/** Shared paths, kept by the screens and saved in OptionSave; DMRService adds each at start. */
	public static List<String> DirList = new ArrayList<String>();
	/**
	 * Holds the result of the last start and is cleared by stop.
	 */
	public boolean isDMSStart = false;
	private String mode = "dir";
	/**
	 * Bumped on every change of mode, shared folders or imported files. It is returned by
	 * GetSystemUpdateID and as Browse's UpdateID, so a control point can tell its listing is
	 * stale.
	 */
	private int systemUpdateID = 0;
	/**
	 * The shared folders as FileDirectory nodes, at most one per name. Their list order decides
	 * which folder getDirectory and createObject pick first.
	 */
	private ContentNodeList dirList = new ContentNodeList();
	/** Files that CreateObject announced, by object id, until their content is posted. */
	private Map<String, File> importFiles = new Hashtable<String, File>();

	/**
	 * The description must load first, because getService finds the two services only through it.
	 */
	public MediaGate() throws InvalidDescriptionException {
		loadDescription(DESCRIPTION);
		getService(CONTENT_DIRECTORY).loadSCPD(CDS_SCPD);
		getService(CONNECTION_MANAGER).loadSCPD(CMS_SCPD);
	}

	/** An SCPD action; args holds name, direction and state variable of each argument. */
	private static String action(String name, String... args) {
		// Arguments come in triples of name, direction and state variable, so ("Id", "out",
		// "SystemUpdateID") gives one argument element.
		StringBuilder buf = new StringBuilder("<action><name>" + name + "</name><argumentList>");
		for (int n = 0; n < args.length; n += 3)
			buf.append("<argument><name>" + args[n] + "</name><direction>" + args[n + 1]
				+ "</direction><relatedStateVariable>" + args[n + 2] + "</relatedStateVariable></argument>");
		return buf.append("</argumentList></action>").toString();
	}

	private static String variable(String name, String type) {
		return "<stateVariable sendEvents=\"no\"><name>" + name + "</name><dataType>" + type + "</dataType></stateVariable>";
	}

	public boolean start() {
		isDMSStart = super.start();
		return isDMSStart;
	}

	public boolean stop() {
		isDMSStart = false;
		return super.stop();
	}

	/** "dir" shows the shared folders, "disk" the photo, music and video views. */
	public void setMode(String mode) {
		Debug.d(TAG, "setMode " + mode);
		this.mode = mode;
		// The mode decides what the root lists, so the update id moves on every call, even when
		// the mode is unchanged.
		systemUpdateID++;
	}

	public void addContentDirectory(FileDirectory dir) {
		// A folder whose name is already shared is not added again, though the update id is still
		// bumped.
		if (dirList.getContentNode(dir.getName()) == null)
			dirList.add(dir);
		systemUpdateID++;
	}

	public void removeContentDirectory(String name) {
		dirList.remove(dirList.getContentNode(name));
		systemUpdateID++;
	}

	@Override
	public boolean actionControlReceived(Action action) {
		String name = action.getName();
		Debug.d(TAG, "action " + name);
		// Browse and CreateObject report their own success. The other actions only fill outputs,
		// and any other action name still returns true with nothing set.
		if (name.equals("Browse"))
			return browse(action);
		if (name.equals("CreateObject"))
			return createObject(action);
		if (name.equals("GetSystemUpdateID"))
			action.setArgumentValue("Id", systemUpdateID);
		else if (name.equals("GetProtocolInfo"))
			action.setArgumentValue("Source", "http-get:*:*:*");
		else if (name.equals("GetCurrentConnectionIDs"))
			action.setArgumentValue("ConnectionIDs", "0");
		else if (name.equals("GetCurrentConnectionInfo")) {
			// No connection details are kept, so every request gets -1 ids and an Output, OK
			// connection, whatever ConnectionID it names.
			action.setArgumentValue("RcsID", -1);
			action.setArgumentValue("AVTransportID", -1);
			action.setArgumentValue("PeerConnectionID", -1);
			action.setArgumentValue("Direction", "Output");
			action.setArgumentValue("Status", "OK");
		}
		return true;
	}

	private boolean browse(Action action) {
		String id = action.getArgumentValue("ObjectID");
		String host = action.getLocalHostAddress();
		int port = action.getLocalPort();
		// The object must resolve first; an unknown or unrecognised id fails with UPnP error 701.
		ContentNode node = getContentNode(id, host, port);
		if (node == null) {
			action.setStatus(701, "No such object");
			return false;
		}
		// BrowseMetadata returns the object itself; any other flag lists its children.
		List<ContentNode> nodes = "BrowseMetadata".equals(action.getArgumentValue("BrowseFlag"))
			? Collections.singletonList(node) : getChildren(id, host, port);
		int start = Integer.parseInt(action.getArgumentValue("StartingIndex"));
		int count = Integer.parseInt(action.getArgumentValue("RequestedCount"));
		// A RequestedCount of 0 means everything from StartingIndex on. With 10 nodes, start 8 and
		// count 5, end is 10 and 2 nodes are returned. A start past the end returns none, and the
		// max below keeps NumberReturned at 0.
		int end = (count == 0) ? nodes.size() : Math.min(nodes.size(), start + count);
		DIDLLiteNode didl = new DIDLLiteNode();
		for (int n = start; n < end; n++)
			didl.addContentNode(nodes.get(n));
		action.setArgumentValue("Result", didl.toXMLString());
		action.setArgumentValue("NumberReturned", Math.max(0, end - start));
		// TotalMatches counts all children, not just this page.
		action.setArgumentValue("TotalMatches", nodes.size());
		action.setArgumentValue("UpdateID", systemUpdateID);
		return true;
	}

	private boolean createObject(Action action) {
		String containerID = action.getArgumentValue("ContainerID");
		File folder = new File(containerID);
		// A ContainerID that is not a folder inside a shared folder falls back to the first shared
		// folder; when nothing is shared the action fails with error 720.
		if (getDirectory(containerID) == null || !folder.isDirectory()) {
			FileDirectory[] dirs = getDirectories();
			if (dirs.length == 0) {
				action.setStatus(720, "Cannot process the request");
				return false;
			}
			folder = new File(dirs[0].getPath());
		}
		CreateObjAction createAction = new CreateObjAction(action);
		// Runs before the next line, which keys the pending file by the ObjectID argument and
		// names it by mFilename as this call leaves them.
		createAction.createObjectActionReceived();
		// A second CreateObject for the same object id replaces the earlier pending file.
		importFiles.put(action.getArgumentValue(CreateObjAction.OBJECT_ID), new File(folder, createAction.mFilename));
		return true;
	}

	/** Serves the files of the res URLs and takes the content posted to an importUri. */
	@Override
	public void httpRequestReceived(HttpRequest request, HttpResponse response, HttpContext context)
			throws IOException {
		String method = request.getRequestLine().getMethod();
		String uri = request.getRequestLine().getUri();
		if (method.equals("POST") && uri.startsWith(IMPORT_URI) && request instanceof HttpEntityEnclosingRequest) {
			// Removing the entry lets each announced file take one upload; a later POST to the
			// same id finds nothing and ends as 404.
			File file = importFiles.remove(uri.substring(IMPORT_URI.length()));
			if (file != null) {
				// An existing file of that name is overwritten.
				FileOutputStream out = new FileOutputStream(file);
				((HttpEntityEnclosingRequest) request).getEntity().writeTo(out);
				out.close();
				systemUpdateID++;
				Debug.d(TAG, "imported " + file);
				return;
			}
		}
		if ((method.equals("GET") || method.equals("HEAD")) && uri.startsWith(CONTENT_URI + "/")) {
			// The request path after /content is the decoded file path, so
			// "/content/sdcard/a%20b.mp4" gives /sdcard/a b.mp4. The file is served only inside a
			// shared folder and only as a recognised photo, audio or video file; otherwise the
			// answer is 404.
			File file = new File(URLDecoder.decode(uri.substring(CONTENT_URI.length()), "UTF-8"));
			Format format = getFormat(file);
			if (getDirectory(file.getPath()) != null && format != null) {
				response.setEntity(new FileEntity(file, ContentType.create(format.getMimeType())));
				return;
			}
		}
		// Reached by every request not answered above.
		response.setStatusCode(HttpStatus.SC_NOT_FOUND);
	}

	private FileDirectory[] getDirectories() {
		return (FileDirectory[]) dirList.toArray(new FileDirectory[0]);
	}

	/** The shared folder that holds the path, or null when the path lies outside them all. */
	private FileDirectory getDirectory(String path) {
		// Any ".." segment makes the path count as outside. A folder matches exactly or as a
		// prefix followed by "/", so /mnt/sd does not claim /mnt/sdcard2.
		if (Arrays.asList(path.split("/")).contains(".."))
			return null;
		for (FileDirectory dir : getDirectories())
			if (path.equals(dir.getPath()) || path.startsWith(dir.getPath() + "/"))
				return dir;
		return null;
	}

	/** A new instance of the format that recognises the file, or null when none does. */
	private static Format getFormat(File file) {
		// New instances are made on each call, because equals stores the matched extension on the
		// instance that getMimeType later reads. Formats are tried photo, audio, then video; a
		// folder or a missing file matches none.
		Format[] formats = {new PhotoFormat(), new AUDIOFormat(), new VIDEOFormat()};
		for (Format format : formats)
			if (file.isFile() && format.equals(file))
				return format;
		return null;
	}

	private ContentNode getContentNode(String id, String host, int port) {
		// The root has parent -1 and the device's friendly name as title; the disk views exist
		// only in disk mode.
		if (id.equals(ROOT_ID))
			return newContainer(ROOT_ID, "-1", getFriendlyName());
		if ("disk".equals(mode))
			for (String[] view : DISK_VIEWS)
				if (view[0].equals(id))
					return newContainer(view[0], ROOT_ID, view[1]);
		// Any other id must be an existing path inside a shared folder. A file that no format
		// recognises gives null, and so error 701 in browse.
		FileDirectory dir = getDirectory(id);
		File file = new File(id);
		if (dir == null || !file.exists())
			return null;
		// A shared folder's own parent is the root, and deeper paths name their folder:
		// /sdcard/Movies/a/b.mp4 under shared /sdcard/Movies has parent /sdcard/Movies/a.
		String parentID = id.equals(dir.getPath()) ? ROOT_ID : file.getParent();
		if (file.isDirectory())
			return newContainer(id, parentID, file.getName());
		Format format = getFormat(file);
		return (format == null) ? null : newItem(file, format, parentID, host, port);
	}

	private List<ContentNode> getChildren(String id, String host, int port) {
		List<ContentNode> nodes = new ArrayList<ContentNode>();
		// In disk mode the root lists the three views. In dir mode it lists one container per
		// shared folder, titled by its last path segment.
		if (id.equals(ROOT_ID)) {
			if ("disk".equals(mode)) {
				for (String[] view : DISK_VIEWS)
					nodes.add(newContainer(view[0], ROOT_ID, view[1]));
			} else {
				for (FileDirectory dir : getDirectories())
					nodes.add(newContainer(dir.getPath(), ROOT_ID, new File(dir.getPath()).getName()));
			}
			return nodes;
		}
		// View ids are checked here without the mode, but browse resolves the id through
		// getContentNode first, and getContentNode knows the views only in disk mode.
		for (String[] view : DISK_VIEWS) {
			if (view[0].equals(id)) {
				for (FileDirectory dir : getDirectories())
					addMedia(new File(dir.getPath()), view, nodes, host, port);
				return nodes;
			}
		}
		// Any other id is listed as a folder, and browse has already checked that it lies inside a
		// shared folder. A path that cannot be listed gives no children.
		File[] files = new File(id).listFiles();
		if (files == null)
			return nodes;
		// Sorting by path keeps the same order across paged Browse calls.
		Arrays.sort(files);
		for (File file : files) {
			Format format = getFormat(file);
			// Hidden folders and files are left out, as are files that no format recognises.
			if (file.isDirectory() && !file.isHidden())
				nodes.add(newContainer(file.getPath(), id, file.getName()));
			else if (format != null && !file.isHidden())
				nodes.add(newItem(file, format, id, host, port));
		}
		return nodes;
	}

	/** Adds the media files of the view's kind found in the folder and its subfolders. */
	private void addMedia(File folder, String[] view, List<ContentNode> nodes, String host, int port) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			Format format = getFormat(file);
			// Unlike getChildren, this walk keeps hidden entries and descends into every
			// subfolder. Each item gets the view's id as parent, while its own id stays its path.
			if (file.isDirectory())
				addMedia(file, view, nodes, host, port);
			else if (format != null && format.getMediaClass().startsWith(view[2]))
				nodes.add(newItem(file, format, view[0], host, port));
		}
	}

	/**
	 * Every container, including the root and the views, gets the storageFolder class.
	 */
	private static ContentNode newContainer(String id, String parentID, String title) {
		ContentNode node = new ContentNode("container");
		node.setID(id);
		node.setParentID(parentID);
		node.setDCTitle(title);
		node.setClass("object.container.storageFolder");
		return node;
	}

	private static ContentNode newItem(File file, Format format, String parentID, String host, int port) {
		FormatObject obj = format.createObject(file);
		DcItemNode item = new DcItemNode();
		// The item id is the file path, which getContentNode resolves again on BrowseMetadata.
		item.setID(file.getPath());
		item.setParentID(parentID);
		item.setDCTitle(obj.getTitle());
		item.setClass(format.getMediaClass());
		StringBuilder url = new StringBuilder("http://" + host + ":" + port + CONTENT_URI);
		try {
			// The leading slash is dropped so the split gives no empty first segment. Each segment
			// is encoded on its own so the slashes stay literal, and URLEncoder's + for a space
			// becomes %20.
			for (String segment : file.getPath().substring(1).split("/"))
				url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
		} catch (IOException e) {
			Debug.warning(e);
		}
		// protocolInfo is http-get with the format's MIME type; for VIDEOFormat the attribute list
		// carries the file size.
		item.setResource(url.toString(), "http-get:*:" + format.getMimeType() + ":*", obj.getAttributeList());
		return item;
	}
}
