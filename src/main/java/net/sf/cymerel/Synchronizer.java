/*
 * Compares a local directory tree with a remote HTTP file store and carries out the transfers
 * chosen from that comparison. scan walks local directories next to the server's JSON listings,
 * fetched with the session cookie and with deleted items and history included, and builds a tree
 * of Entry nodes, each with a suggested Action. sync takes a flat list of SyncAction items and
 * performs downloads, multipart uploads and deletions, returning those that failed. Both share the
 * running flag, taken under the object's lock so only one of them runs at a time, and the progress
 * and total counters reported to ProgressListeners through fireProgress.
 */
package net.sf.cymerel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.event.EventListenerList;

public class Synchronizer
{
	/**
	 * scanDir assigns NONE to directories, ERROR where one side is a directory and the other a
	 * file, and IDENTICAL when local content equals the current remote version; syncIt acts on
	 * COPY_TO_LOCAL, COPY_TO_REMOTE, DELETE_LOCAL, DELETE_REMOTE and DELETE_BOTH.
	 */
	public enum Action { NONE, COPY_TO_LOCAL, COPY_TO_REMOTE, DELETE_LOCAL, DELETE_REMOTE, DELETE_BOTH, MERGE, IDENTICAL, ERROR }

	/**
	 * One element of a remote file's "versions" history, used by scanDir to find which remote
	 * version the local content matches.
	 */
	private static class RemoteVersion
	{
		private boolean deleted;
		private int version;
		private Date date;
		private Long size;
		private String md5, sha1;

		public RemoteVersion (Map<String,Object> item)
		{
			// A missing "deleted" key means not deleted, while "version" and "date" must be
			// present, since unboxing a missing value throws NullPointerException.
			this.deleted = item.containsKey("deleted") ? ((Boolean)item.get("deleted")).booleanValue() : false;
			this.version = ((Number)item.get("version")).intValue();
			// The server gives seconds since the epoch; Date needs milliseconds, so 1700000000
			// becomes 1700000000000.
			this.date = new Date(((Number)item.get("date")).longValue() * 1000);
			if (!this.deleted)
			{
				this.size = ((Number)item.get("size")).longValue();
				this.md5 = item.get("md5").toString();
				this.sha1 = item.get("sha1").toString();
			}
		}

		public boolean isDeleted()
		{
			return deleted;
		}

		public int getVersion()
		{
			return version;
		}

		public Date getDate()
		{
			return date;
		}

		public Long getSize()
		{
			return size;
		}

		public String getMd5()
		{
			return md5;
		}

		public String getSha1()
		{
			return sha1;
		}
	}

	/**
	 * One item of a remote directory listing, keyed by name in scanDir.
	 */
	private static class RemoteFile
	{
		private boolean deleted, dir;
		private String name;
		private int version;
		private Date date;
		private Long size;
		private String mimetype;
		private String md5, sha1;
		private List<RemoteVersion> versions;

		public RemoteFile (Map<String,Object> item)
		{
			this.deleted = item.containsKey("deleted") ? ((Boolean)item.get("deleted")).booleanValue() : false;
			this.dir = item.containsKey("directory") ? ((Boolean)item.get("directory")).booleanValue() : false;
			this.name = item.get("name").toString();
			this.version = ((Number)item.get("version")).intValue();
			this.date = new Date(((Number)item.get("date")).longValue() * 1000);
			// Directories and deleted files keep size and hashes null. A deleted file keeps its
			// versions when the listing gives them, and scanDir relies on a null versions list
			// otherwise.
			if (!this.dir && !this.deleted)
			{
				this.size = ((Number)item.get("size")).longValue();
				// An absent or null mimetype falls back to the generic binary type.
				this.mimetype = item.get("mimetype") == null ? "application/octet-stream" : item.get("mimetype").toString();
				this.md5 = item.get("md5").toString();
				this.sha1 = item.get("sha1").toString();
			}
			if (!this.dir && (!this.deleted || item.containsKey("versions")))
			{
				this.versions = new ArrayList<RemoteVersion>();
				for (Map<String,Object> version: (List<Map<String,Object>>)item.get("versions"))
					versions.add(new RemoteVersion(version));
			}
		}

		public boolean isDeleted()
		{
			return deleted;
		}

		public boolean isDir()
		{
			return dir;
		}

		public String getName()
		{
			return name;
		}

		public int getVersion()
		{
			return version;
		}

		public Date getDate()
		{
			return date;
		}

		public Long getSize()
		{
			return size;
		}

		public String getMimetype()
		{
			return mimetype;
		}

		public String getMd5()
		{
			return md5;
		}

		public String getSha1()
		{
			return sha1;
		}

		public List<RemoteVersion> getVersions()
		{
			return versions;
		}
	}

	/**
	 * One side's state of an entry; a local side has version -1 until scanDir matches its content
	 * to a remote version.
	 */
	public static class EntrySide
	{
		private boolean dir;
		private Date date;
		private Long size;
		private int version;

		public EntrySide (boolean dir, Date date, Long size, int version)
		{
			this.dir = dir;
			this.date = date;
			this.size = size;
			this.version = version;
		}

		/**
		 * Takes the date as epoch milliseconds, the form File.lastModified returns.
		 */
		public EntrySide (boolean dir, Long date, Long size, int version)
		{
			this(dir, new Date(date), size, version);
		}

		public boolean isDir()
		{
			return dir;
		}

		public Date getDate()
		{
			return date;
		}

		public Long getSize()
		{
			return size;
		}

		public int getVersion()
		{
			return version;
		}
	}

	/**
	 * A node of the tree scan returns: local or remote is null when that side has no item, and
	 * entries holds the children of a directory once scanDir has recursed into it.
	 */
	public static class Entry implements Comparable<Entry>
	{
		private String dir, name, mimetype;
		private EntrySide local, remote;
		private Action action;
		private List<Entry> entries;

		public Entry (String dir, String name, String mimetype, Action action, EntrySide local, EntrySide remote)
		{
			this.dir = dir;
			this.name = name;
			this.mimetype = mimetype;
			this.action = action;
			this.local = local;
			this.remote = remote;
			this.entries = new ArrayList<Entry>();
		}

		public void addEntry (Entry entry)
		{
			this.entries.add(entry);
		}

		public void addEntries (Collection<Entry> entries)
		{
			this.entries.addAll(entries);
		}

		public String getDir()
		{
			return dir;
		}

		public String getName()
		{
			return name;
		}

		public String getMimetype()
		{
			return mimetype;
		}

		public Action getAction()
		{
			return action;
		}

		public EntrySide getLocal()
		{
			return local;
		}

		public EntrySide getRemote()
		{
			return remote;
		}

		public List<Entry> getEntries()
		{
			return entries;
		}

		@Override
		public int compareTo (Entry o)
		{
			// Entries with a directory on either side sort before files, and each group sorts by
			// name with String.compareTo, so directory "b" comes before file "a", and "B" before
			// "a".
			if ((local != null && local.dir) || (remote != null && remote.dir))
				return (o.local != null && o.local.dir) || (o.remote != null && o.remote.dir) ? name.compareTo(o.name) : -1;
			else
				return (o.local != null && o.local.dir) || (o.remote != null && o.remote.dir) ? 1 : name.compareTo(o.name);
		}
	}

	/**
	 * One requested operation; path is relative to both roots and size is the byte count used to
	 * turn transfer progress into a percentage.
	 */
	public static class SyncAction
	{
		private Action action;
		private String path;
		private Long size;

		public SyncAction (Action action, String path, Long size)
		{
			this.action = action;
			this.path = path;
			this.size = size;
		}

		public Action getAction()
		{
			return action;
		}

		public String getPath()
		{
			return path;
		}

		public Long getSize()
		{
			return size;
		}
	}

	private File localRoot;
	private URL remoteRoot;
	private Pattern excludePattern;
	private String cookies;
	private EventListenerList listenerList;
	/**
	 * Set and cleared only inside synchronized blocks, so a second scan or sync started meanwhile
	 * returns null instead of running.
	 */
	private boolean running = false;
	/**
	 * Progress units: directories during scan, and 100 per action during sync.
	 */
	private int progress = 0, total = 0;

	public Synchronizer (File localRoot, URL remoteRoot, String cookies)
	{
		this(localRoot, remoteRoot, null, cookies);
	}

	public Synchronizer (File localRoot, URL remoteRoot, Pattern excludePattern, String cookies)
	{
		this.localRoot = localRoot;
		this.remoteRoot = remoteRoot;
		this.excludePattern = excludePattern;
		this.cookies = cookies;
		this.listenerList = new EventListenerList();
	}

	/**
	 * Returns null without any work when a scan or sync is running; dir is relative to both roots,
	 * "" for the root itself.
	 */
	public List<Entry> scan (String dir) throws Exception
	{
		synchronized (this)
		{
			if (running)
				return null;
			running = true;
		}
		try
		{
			progress = 0;
			// total is set before scanning so progress events have a denominator; scanDir raises
			// it for remote-only directories and lowers it for skipped ones.
			total = countDirs(dir);
			return scanDir(dir, true);
		} finally
		{
			synchronized (this)
			{
				running = false;
			}
		}
	}

	private int countDirs (String dir)
	{
		// Counts this directory plus every local subdirectory below it that the exclude pattern
		// leaves in. A root with two subdirectories, one holding another, gives 4.
		int count = 1;
		File d = new File(localRoot.toString() + "/" + dir);
		File[] files = d.listFiles();
		// listFiles gives null when the path is not a readable directory, which then counts only
		// itself.
		if (files != null)
			for (File f: files)
				if (f.isDirectory() && (excludePattern == null || !excludePattern.matcher(f.getName()).matches()))
					count += countDirs(dir == "" ? f.getName() : dir +"/"+ f.getName());
		return count;
	}

	/**
	 * Builds the sorted entries for one directory and recurses; with checkRemote false no request
	 * is made, so local files become COPY_TO_REMOTE and local directories NONE.
	 */
	private List<Entry> scanDir (String dir, boolean checkRemote) throws Exception
	{
		List<Entry> entries = new ArrayList<Entry>();
		Map<String,RemoteFile> remoteFiles = new HashMap<String,RemoteFile>();		
		if (checkRemote)
		{
			// The query asks for deleted items and version history; any status other than 200
			// leaves the remote map empty, as if the directory had no remote content.
			URL url = new URL(remoteRoot.toString() +"/"+ Downloader.encodePath(dir) +"?deleted=1&history=1");
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("Cookie", cookies);
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK)
			{
				String contenttype = conn.getContentType();
				int pos = contenttype.indexOf("charset=");
				// Takes everything after "charset=", so "application/json; charset=UTF-8" gives
				// "UTF-8"; with no charset parameter UTF-8 is assumed.
				String charset = pos >= 0 ? contenttype.substring(pos + 8) : "UTF-8";
				Object result = JSON.read(new InputStreamReader(conn.getInputStream(), charset));
				for (Map<String,Object> item: (List<Map<String,Object>>)result)
					remoteFiles.put(item.get("name").toString(), new RemoteFile(item));
			}
		}
		File d = new File(localRoot.toString() + "/" + dir);
		File[] localFiles = d.listFiles();
		if (localFiles != null)
			for (File localFile: localFiles)
			{
				String name = localFile.getName();
				// Removing before the exclude check means an excluded local name also drops its
				// remote item, so it is not offered for download in the loop after this one.
				RemoteFile remoteFile = remoteFiles.remove(name);
				if (excludePattern == null || !excludePattern.matcher(name).matches())
				{
					if (localFile.isDirectory())
					{
						// A local directory compared with a remote directory or nothing gets NONE;
						// only a remote file of the same name gives ERROR.
						EntrySide local = new EntrySide(true, localFile.lastModified(), null, -1);
						if (remoteFile == null)
							entries.add(new Entry(dir, name, null, Action.NONE, local, null));
						else if (!remoteFile.isDir())
						{
							EntrySide remote = new EntrySide(false, remoteFile.getDate(), remoteFile.getSize(), remoteFile.getVersion());
							entries.add(new Entry(dir, name, null, Action.ERROR, local, remote));
						}
						else if (remoteFile.isDeleted())
							entries.add(new Entry(dir, name, null, Action.NONE, local, null));
						else
						{
							EntrySide remote = new EntrySide(true, remoteFile.getDate(), null, remoteFile.getVersion());
							entries.add(new Entry(dir, name, null, Action.NONE, local, remote));
						}
					}
					else
					{
						EntrySide local = new EntrySide(false, localFile.lastModified(), localFile.length(), -1);
						if (remoteFile == null)
							entries.add(new Entry(dir, name, null, Action.COPY_TO_REMOTE, local, null));
						else if (remoteFile.isDir())
						{
							EntrySide remote = new EntrySide(true, remoteFile.getDate(), null, remoteFile.getVersion());
							entries.add(new Entry(dir, name, null, Action.ERROR, local, remote));
						}
						else
						{
							// For a non-directory, versions is null only when the remote file is
							// deleted and its history is not given, so the local file is uploaded
							// again.
							if (remoteFile.getVersions() == null)
								entries.add(new Entry(dir, name, null, Action.COPY_TO_REMOTE, local, null));
							else
							{
								// Walks the history from its last element back, hashing the local
								// file only once and only when some version has the same size; the
								// first version whose MD5 and SHA-1 both match gives the local
								// side that version number.
								String md5 = null, sha1 = null;
								for (int i = remoteFile.getVersions().size()-1; i>=0; i--)
								{
									RemoteVersion version = remoteFile.getVersions().get(i);
									if (!version.isDeleted() && local.getSize().equals(version.getSize()))
									{
										if (md5 == null)
										{
											MessageDigest md5Digest = MessageDigest.getInstance("MD5");
											MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
											InputStream is = new FileInputStream(localFile);
											byte[] buf = new byte[16384];
											int len;
											while ((len = is.read(buf)) >= 0)
											{
												md5Digest.update(buf, 0, len);
												sha1Digest.update(buf, 0, len);
											}
											is.close();
											md5 = Hex.toHexString(md5Digest.digest(), 0, false);
											sha1 = Hex.toHexString(sha1Digest.digest(), 0, false);
										}
										if (version.getMd5().equals(md5) && version.getSha1().equals(sha1))
										{
											local = new EntrySide(false, local.getDate(), local.getSize(), version.getVersion());
											break;
										}
									}
								}
								// Example: local matches version 3 and the remote is at 3, giving
								// IDENTICAL; remote at 5 gives COPY_TO_LOCAL, or DELETE_LOCAL if
								// the remote is deleted. With no match, a newer local date gives
								// COPY_TO_REMOTE, otherwise MERGE, or COPY_TO_REMOTE when the
								// remote is deleted.
								Action action = null;
								if (local.getVersion() == remoteFile.getVersion())
									action = Action.IDENTICAL;
								else if (local.getVersion() >= 0)
									action = remoteFile.isDeleted() ? Action.DELETE_LOCAL : Action.COPY_TO_LOCAL;
								else if (local.getDate().after(remoteFile.getDate()))
									action = Action.COPY_TO_REMOTE;
								else
									action = remoteFile.isDeleted() ? Action.COPY_TO_REMOTE : Action.MERGE;
								// A deleted remote file gets no remote side, so the entry looks
								// local-only apart from its action.
								if (remoteFile.isDeleted())
									entries.add(new Entry(dir, name, remoteFile.getMimetype(), action, local, null));
								else
								{
									EntrySide remote = new EntrySide(false, remoteFile.getDate(), remoteFile.getSize(), remoteFile.getVersion());
									entries.add(new Entry(dir, name, remoteFile.getMimetype(), action, local, remote));
								}
							}
						}
					}
				}
			}
		// What remains in the map has no local counterpart; deleted items are dropped, remote-only
		// files are offered for download, and each remote-only directory adds 1 to total because
		// countDirs never saw it.
		for (RemoteFile remoteFile: remoteFiles.values())
			if (!remoteFile.isDeleted())
				if (remoteFile.isDir())
				{
					EntrySide remote = new EntrySide(true, remoteFile.getDate(), null, remoteFile.getVersion());
					entries.add(new Entry(dir, remoteFile.getName(), remoteFile.getMimetype(), Action.NONE, null, remote));
					total++;
				}
				else
				{
					EntrySide remote = new EntrySide(false, remoteFile.getDate(), remoteFile.getSize(), remoteFile.getVersion());
					entries.add(new Entry(dir, remoteFile.getName(), remoteFile.getMimetype(), Action.COPY_TO_LOCAL, null, remote));
				}
		// Sorting before recursion keeps directories first in each level of the returned tree.
		Collections.sort(entries);
		progress++;
		// Reported once per directory, after its own listing and before its children are scanned.
		fireProgress(new ProgressEvent(this, progress, total));
		for (Entry entry: entries)
			if (entry.getLocal() == null && entry.getRemote().isDir())
			{
				List<Entry> subentries = scanDir(dir +"/"+ entry.getName(), true);
				entry.addEntries(subentries);
			}
			else if (entry.getLocal() != null && entry.getLocal().isDir())
				if (entry.getAction() == Action.ERROR)
					total -= countDirs(dir +"/"+ entry.getName());
				else
				{
					// The remote side is queried below only if a remote directory exists here;
					// otherwise the whole subtree is treated as local-only.
					List<Entry> subentries = scanDir(dir +"/"+ entry.getName(), entry.getRemote() != null);
					entry.addEntries(subentries);
				}
		return entries;
	}

	/**
	 * Returns null if a scan or sync is already running; otherwise returns the actions that
	 * failed, an empty list when all succeeded.
	 */
	public List<SyncAction> sync (List<SyncAction> actions, String comment) throws Exception
	{
		synchronized (this)
		{
			if (running)
				return null;
			running = true;
		}
		try
		{
			return syncIt(actions, comment);
		} finally
		{
			synchronized (this)
			{
				running = false;
			}
		}
	}

	/**
	 * Each action is worth 100 progress units, and a transfer reports a percentage within its own
	 * 100, so 3 actions give a total of 300.
	 */
	private List<SyncAction> syncIt (List<SyncAction> actions, String comment) throws Exception
	{
		String charset = "UTF-8";
		progress = 0;
		total = actions.size() * 100;
		List<SyncAction> failedActions = new ArrayList<SyncAction>();
		for (SyncAction sa: actions)
		{
			File local = new File(localRoot.getPath() + '/' + sa.getPath());
			// A path with a ".." segment is recorded as failed and counted as done, except for
			// DELETE_REMOTE, which touches no local file.
			if (sa.getAction() != Action.DELETE_REMOTE && !staysInsideRoot(sa.getPath()))
			{
				failedActions.add(sa);
				progress += 100;
				fireProgress(new ProgressEvent(this, progress, total));
				continue;
			}
			// A failed local delete is recorded, but DELETE_BOTH still goes on to send the remote
			// delete below; File.delete also fails on a non-empty directory.
			if ((sa.getAction() == Action.DELETE_LOCAL || sa.getAction() == Action.DELETE_BOTH) && !local.delete())
			{
				failedActions.add(sa);
			}
			if (sa.getAction() != Action.DELETE_REMOTE && sa.getAction() != Action.DELETE_BOTH)
			{
				if (sa.getAction() == Action.COPY_TO_LOCAL)
				{
					// Downloads with the session cookie and writes to the local path, creating
					// missing parent directories; any status but 200 or any exception records the
					// action as failed.
					URL url = new URL(remoteRoot.toString() + "/" + Downloader.encodePath(sa.getPath()));
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					InputStream is = null;
					OutputStream os = null;
					try
					{
						conn.setRequestMethod("GET");
						conn.setRequestProperty("Cookie", cookies);
						conn.connect();
						int status = conn.getResponseCode();
						if (status == HttpURLConnection.HTTP_OK)
						{
							is = conn.getInputStream();
							if (!local.getParentFile().exists())
								local.getParentFile().mkdirs();
							os = new FileOutputStream(local);
							int percent, curr = 0;
							byte[] buf = new byte[32768];
							int len;
							while ((len = is.read(buf)) >= 0)
							{
								os.write(buf, 0, len);
								curr += len;
								// Example: size 200000 and 50000 bytes written give 25; once curr
								// reaches the size, the value stays at 100.
								percent = (int)(curr < sa.getSize() ? 100L * curr / sa.getSize() : 100);
								fireProgress(new ProgressEvent(this, progress + percent, total));
							}
							os.close();
							is.close();
						}
						else
							failedActions.add(sa);
					} catch (Exception e)
					{
						failedActions.add(sa);
					}
					finally
					{
						// Runs after success too, so a stream closed above is closed a second time
						// here.
						if (is != null)
							is.close();
						if (os != null)
							os.close();
					}
				}
				else if (sa.getAction() == Action.COPY_TO_REMOTE)
				{
					String CRLF = "\r\n";
					// The boundary is the current time in hex and separates the "comment" part
					// from the "file" part of the multipart body.
					String boundary = Long.toHexString(System.currentTimeMillis());
					URL url = new URL(remoteRoot.toString() + "/" + Downloader.encodePath(sa.getPath()));
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					OutputStream os = null;
					PrintWriter writer = null;
					try
					{
						// Enabling output makes HttpURLConnection send the request as POST.
						conn.setDoOutput(true);
						conn.setRequestProperty("Cookie", cookies);
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ boundary);
						os = conn.getOutputStream();
						// The writer is opened with autoflush, but append does not flush, so the
						// explicit flush calls are what put the part headers onto os before the
						// raw file bytes are written to it directly.
						writer = new PrintWriter(new OutputStreamWriter(os, charset), true);
						writer.append("--" + boundary).append(CRLF);
						writer.append("Content-Disposition: form-data; name=\"comment\"").append(CRLF);
						writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
						writer.append(CRLF);
						writer.append(comment != null ? comment : "").append(CRLF).flush();
						writer.append("--" + boundary).append(CRLF);
						writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + local.getName() + "\"").append(CRLF);
						String mimetype = URLConnection.guessContentTypeFromName(local.getName());
						writer.append("Content-Type: " + (mimetype != null ? mimetype : "application/octet-stream")).append(CRLF);
						writer.append("Content-Transfer-Encoding: binary").append(CRLF);
						writer.append(CRLF).flush();
						InputStream is = null;
						try
						{
							is = new FileInputStream(local);
							byte[] buffer = new byte[32768];
							int percent, len = 0, curr = 0;
							while ((len = is.read(buffer)) >= 0)
							{
								os.write(buffer, 0, len);
								curr += len;
								percent = (int)(curr < sa.getSize() ? 100L * curr / sa.getSize() : 100);
								fireProgress(new ProgressEvent(this, progress + percent, total));
							}
							os.flush();
						}
						finally
						{
							if (is != null)
								try { is.close(); } catch (IOException e) {}
						}
						// Ends the file part and writes the closing boundary; the request is only
						// sent when the response code is asked for.
						writer.append(CRLF).flush();
						writer.append("--" + boundary + "--").append(CRLF);
						writer.flush();
						int status = conn.getResponseCode();
						// Any 2xx status counts as success for uploads and deletions.
						if (status < 200 || status >= 300)
							failedActions.add(sa);
					}
					catch (Exception e)
					{
						failedActions.add(sa);
					}
					finally
					{
						if (writer != null)
							writer.close();
						if (os != null)
							os.close();
					}
				}
				//TODO Action.MERGE
			}
			else
			{
				// DELETE_REMOTE and DELETE_BOTH send an HTTP DELETE, with the comment URL-encoded
				// as a query parameter when given.
				URL url = new URL(remoteRoot.toString() + "/" + Downloader.encodePath(sa.getPath())
						+ (comment != null ? "?comment=" + URLEncoder.encode(comment, "UTF-8") : ""));
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				try
				{
					conn.setRequestMethod("DELETE");
					conn.setRequestProperty("Cookie", cookies);
					int status = conn.getResponseCode();
					if (status < 200 || status >= 300)
						failedActions.add(sa);
				}
				catch (Exception e)
				{
					failedActions.add(sa);
				}
			}
			// Completes this action's 100 units whatever its outcome, so progress ends at total.
			progress += 100;
			fireProgress(new ProgressEvent(this, progress, total));
		}
		return failedActions;
	}

	/**
	 * Splits on both slash and backslash and rejects only a whole ".." segment: "a/../b" and
	 * "a\..\b" give false, while "a..b/c" gives true.
	 */
	private static boolean staysInsideRoot (String path)
	{
		for (String part: path.split("[/\\\\]"))
			if (part.equals(".."))
				return false;
		return true;
	}

	private String toHexString (byte[] bytes)
	{
		// Each byte becomes two lowercase hex digits, padded with a zero, so 0x0A gives "0a" and
		// 0xFF gives "ff".
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			String s = Integer.toHexString(0xFF & bytes[i]);
			if (s.length() < 2)
				hexString.append('0');
			hexString.append(s);
		}
		return hexString.toString();
	}

	public void addProgressListener (ProgressListener listener)
	{
		// Listeners receive every event from scan and sync until removed.
		listenerList.add(ProgressListener.class, listener);
	}

	public void removeProgressListener (ProgressListener listener)
	{
		listenerList.remove(ProgressListener.class, listener);
	}

	void fireProgress (ProgressEvent event)
	{
		// Guaranteed to return a non-null array
		ProgressListener[] listeners = listenerList.getListeners(ProgressListener.class);
		int count = listeners.length;
		// Listeners run synchronously on the thread doing the scan or sync, so a slow listener
		// slows the transfer.
		for (int i = 0; i < count; i++) listeners[i].progressOccurred(event);
	}
}
