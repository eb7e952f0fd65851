/*
 * Keeps the server's users, heroes and highscores. The user and hero lists are XML trees held in
 * memory and rebuilt at start-up from per-user folders on disk; changes are written back to that
 * user's files, and highscores go to scores.xml. The constructor first parses -admin and
 * -adminpass and opens a log under logs that is replaced after an hour. It then builds the user
 * list, the hero list from that user list, and the score list, and creates the admin account if it
 * is missing. Lookups chain between the two lists through the username attribute. Mutating methods
 * return null on success and an error string, or an XMLNode named error, on failure, while
 * kingNode and queenNode cache whichever user node holds the crown.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Vector;

import libs.epixx.util.Debugger;
import libs.epixx.util.EventDispatcher;
import libs.epixx.util.FileManager;
import libs.epixx.util.Identifier;
import libs.epixx.util.SecureHash;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

public class Database {
	/**
	 * Clients must send exactly this string to UserCreate and UserVerify; the check is string
	 * equality, so any other value, higher or lower, gets the update message.
	 */
	private static final String VERSION = "2.0";
	/**
	 * Upper bound on entries kept in highscores; HighscoreAdd drops the last entry when an insert
	 * pushes the size past it.
	 */
	public static final int HIGHSCORES = 99;
	public static final int KING_SCORE = 1000000000;

	// Default values
	private String ADMIN_NAME = "admin";
	/**
	 * Used only at start-up, hashed with SecureHash.createHash, and only when no account named
	 * ADMIN_NAME exists yet; a -adminpass argument replaces it.
	 */
	private String ADMIN_PASS = "CHANGE_ME";

	/**
	 * Selects which per-user data file DataSave, DataLoad and DataDelete work on; Undefined maps
	 * to no file, so those methods answer with their data-type error or, for DataLoad, null.
	 */
	public static enum DataType {
		Undefined, Singletons, Achievements, Highscores, KeyConfig, Statistics
	}

	/**
	 * Root is a list element whose children are the user elements read from each userdata.xml;
	 * findChildByAttribute on this root serves every user lookup.
	 */
	private XMLTree userList;
	/**
	 * Index of heroes only: each child is a stub with name and username, while the full hero data
	 * stays in each user's herodata.xml.
	 */
	private XMLTree heroList;
	/**
	 * User node whose king attribute holds the crowned hero's name; HeroCrown and initKingOrQueen
	 * each leave at most one of kingNode and queenNode set.
	 */
	private XMLNode kingNode;
	private XMLNode queenNode;

	/**
	 * Highscore objects ordered best first: higher score first, and fewer turns first on equal
	 * scores; the raw Vector means elements are cast back to Highscore when read.
	 */
	private Vector highscores;

	/**
	 * Set to null if reopening during rotation fails, after which appendLog writes nothing further
	 * to file.
	 */
	private BufferedWriter log;
	/**
	 * Time the current log file was opened; appendLog starts a new file once 3600000 ms (one hour)
	 * have passed since then.
	 */
	private long logInitTime;

	private EventDispatcher dispatcher;
	private static int uniquefier;
	private static long uniqueTime;

	public Database(EventDispatcher dispatcher, String[] args) {
		this.dispatcher = dispatcher;
		// Parse command line arguments:
		for (int i = 0; i < args.length; i++) {
			// A flag takes effect only when another argument follows it, and that next argument
			// becomes its value; if a flag repeats, the last value wins.
			if (args[i].compareTo("-admin") == 0) {
				if (i + 1 < args.length) {
					this.ADMIN_NAME = args[i + 1];
				}
			}
			if (args[i].compareTo("-adminpass") == 0) {
				if (i + 1 < args.length) {
					this.ADMIN_PASS = args[i + 1];
				}
			}

		}
		// Log files go under logs in the folder levels made by createLogDirectory; FileWriter is
		// opened in append mode, so an existing file is extended rather than truncated.
		if (!FileManager.fileExists("logs")) {
			FileManager.createDirectory("logs");
		}
		try {
			String path = this.createLogDirectory("logs", Identifier
					.createUniqueID());
			File file = new File(Debugger.getFullPath(path + ".xml"));
			this.log = new BufferedWriter(new FileWriter(file, true));
			this.logInitTime = System.currentTimeMillis();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Without a log file the server does not start.
			System.exit(1);
		}
		// The user list must exist before createHeroList, which walks it, and before the admin
		// check below.
		this.userList = this.createUserList();
		if (this.userList.getRoot().getChild() != null) {
			this.userList.getRoot().setChild(
					this.findUserNodeByUsername(this.ADMIN_NAME));
		}
		this.heroList = this.createHeroList();
		this.highscores = this.createScoreList();
		// First start creates the admin account; VERSION is passed so that UserCreate's version
		// check passes.
		if (this.findUserNodeByUsername(this.ADMIN_NAME) == null) {
			String password = SecureHash.createHash(this.ADMIN_PASS);
			XMLNode user = this.UserCreate(this.ADMIN_NAME, password,
					Database.VERSION);
			// UserCreate reports failure as a node named error, for example when ADMIN_NAME
			// contains a character other than an ASCII letter or digit; the server then prints the
			// reason and exits.
			if (user.getName().compareTo("error") == 0) {
				System.err.println(user.getAttribute("desc"));
				System.exit(1);
			}
		}
		this.appendLog("Database opened", Debugger.DEBUG);
		// Debug info:
		this.appendLog(this.userList.toString(), Debugger.DEBUG);
		this.appendLog(this.heroList.toString(), Debugger.DEBUG);

		// Remember who is king/queen:
		this.initKingOrQueen();
	}

	/**
	 * Walks the user children in order and stops at the first one carrying either attribute, so
	 * only that one pointer is set; with no crowned user both stay null.
	 */
	private void initKingOrQueen() {
		this.kingNode = null;
		this.queenNode = null;
		XMLNode user = this.userList.getRoot().getChild();
		// countChildren bounds the walk so getNext is never followed past the last user.
		int count = this.userList.getRoot().countChildren();
		for (int i = 0; i < count; i++) {
			if (user.getAttribute("king") != null) {
				this.kingNode = user;
				break;
			}
			if (user.getAttribute("queen") != null) {
				this.queenNode = user;
				break;
			}
			user = user.getNext();
		}
	}

	/**
	 * Writes a final entry before closing the writer; with no log open it does nothing.
	 */
	public void close() {
		if (this.log != null) {
			try {
				this.appendLog("Database closed", Debugger.DEBUG);
				this.log.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Finds the user node with the specified username.
	 */
	public XMLNode findUserNodeByUsername(String username) {
		// Any null along the way, whether username, list or root, yields null instead of an
		// exception.
		if (username != null) {
			if (this.userList != null) {
				if (this.userList.getRoot() != null) {
					return this.userList.getRoot().findChildByAttribute(
							"username", username);
				}
			}
		}
		return null;
	}

	/**
	 * Finds the user node with the specified user id.
	 */
	public XMLNode findUserNodeByUserID(String userid) {
		if (userid != null) {
			if (this.userList != null) {
				if (this.userList.getRoot() != null) {
					return this.userList.getRoot().findChildByAttribute(
							"userid", userid);
				}
			}
		}
		return null;
	}

	/**
	 * Finds the user node with the specified hero name.
	 */
	public XMLNode findUserNodeByHeroname(String heroname) {
		// Two-step lookup: the hero list gives the owning username for the hero name, and that
		// username is then looked up in the user list.
		XMLNode hero = this.findHeroNodeByHeroname(heroname);
		if (hero != null) {
			String username = hero.getAttribute("username");
			if (username != null) {
				return this.findUserNodeByUsername(username);
			}
		}
		return null;
	}

	/**
	 * Finds the user id with the specified hero name.
	 */
	public String findUserIDByHeroname(String heroname) {
		XMLNode hero = this.findHeroNodeByHeroname(heroname);
		if (hero != null) {
			String username = hero.getAttribute("username");
			if (username != null) {
				XMLNode user = this.findUserNodeByUsername(username);
				if (user != null) {
					// Returns a fresh String built from the attribute rather than the node's own
					// reference.
					return new String(user.getAttribute("userid"));
				}
			}
		}
		return null;
	}

	/**
	 * Finds the username with the specified hero name.
	 */
	public String findUsernameByHeroname(String heroname) {
		XMLNode hero = this.findHeroNodeByHeroname(heroname);
		if (hero != null) {
			String username = hero.getAttribute("username");
			if (username != null) {
				XMLNode user = this.findUserNodeByUsername(username);
				if (user != null) {
					// Returns the user node's own username, which matches the hero's username
					// attribute whenever the lookup succeeded.
					return new String(user.getAttribute("username"));
				}
			}
		}
		return null;
	}

	/**
	 * Finds the username with the specified user id.
	 */
	public String findUsernameByUserID(String userid) {
		XMLNode user = this.findUserNodeByUserID(userid);
		if (user != null) {
			return new String(user.getAttribute("username"));
		}
		return null;
	}

	/**
	 * Finds the hero node with the specified hero name.
	 */
	public XMLNode findHeroNodeByHeroname(String heroname) {
		if (heroname != null) {
			if (this.heroList != null) {
				if (this.heroList.getRoot() != null) {
					return this.heroList.getRoot().findChildByAttribute("name",
							heroname);
				}
			}
		}
		return null;
	}

	/**
	 * Finds the hero node with the specified user name.
	 */
	public XMLNode findHeroNodeByUsername(String username) {
		if (username != null) {
			if (this.heroList != null) {
				if (this.heroList.getRoot() != null) {
					return this.heroList.getRoot().findChildByAttribute(
							"username", username);
				}
			}
		}
		return null;
	}

	/**
	 * Finds the hero name with the specified user id.
	 */
	public String findHeronameByUserID(String userid) {
		// Goes from user id to username and then from username to hero, since hero stubs are keyed
		// only by name and username.
		XMLNode user = this.findUserNodeByUserID(userid);
		if (user != null) {
			String username = user.getAttribute("username");
			if (username != null) {
				XMLNode hero = this.findHeroNodeByUsername(username);
				if (hero != null) {
					String heroname = hero.getAttribute("name");
					if (heroname != null) {
						return new String(heroname);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the server version number.
	 */
	public String getVersion() {
		return Database.VERSION;
	}

	/**
	 * Checks if the specified username is that of the admin.
	 */
	public boolean isAdmin(String username) {
		if (username != null) {
			// Exact, case-sensitive match against the configured admin name.
			return (username.compareTo(this.ADMIN_NAME) == 0);
		}
		return false;
	}

	/**
	 * Gets the name of the current king, if any.
	 */
	public String getKing() {
		// Returns the king's hero name when a king is set; with neither king nor queen it falls
		// back to a fixed default name, and it returns null only when a queen is crowned.
		if (this.kingNode != null) {
			String king = this.kingNode.getAttribute("king");
			if (king != null) {
				return new String(king);
			}
		}
		if (this.queenNode == null) {
			// No queen set:
			return new String("Mercen");
		}
		return null;
	}

	/**
	 * Gets the name of the current queen, if any.
	 */
	public String getQueen() {
		if (this.queenNode != null) {
			String queen = this.queenNode.getAttribute("queen");
			if (queen != null) {
				return new String(queen);
			}
		}
		return null;
	}

	/**
	 * Gets a vector of muted heronames.
	 */
	public Vector getMuteList() {
		// Collects hero names, not usernames, of muted users; a muted user without a hero is left
		// out.
		Vector list = new Vector();
		XMLNode user = this.userList.getRoot().getChild();
		int count = this.userList.getRoot().countChildren();
		for (int i = 0; i < count; i++) {
			// UserMute stores muted as true and UserUnmute removes the attribute;
			// getBooleanAttribute decides whether it counts as muted.
			if (user.getBooleanAttribute("muted")) {
				XMLNode hero = this.findHeroNodeByUsername(user
						.getAttribute("username"));
				if (hero != null) {
					String heroname = hero.getAttribute("name");
					if (heroname != null) {
						list.add(new String(heroname));
					}
				}
			}
			user = user.getNext();
		}
		return list;
	}

	/**
	 * Checks if a user node belongs to a muted user.
	 */
	public boolean isMuted(XMLNode user) {
		if (user != null) {
			return user.getBooleanAttribute("muted");
		}
		return false;
	}

	/**
	 * Appends a string message to the log file.
	 */
	public void appendLog(String msg) {
		// Messages logged without a level use DEBUG.
		this.appendLog(msg, Debugger.DEBUG);
	}

	/**
	 * Appends a string message to the log file and to the standard output.
	 */
	public void appendLog(String msg, int debugLevel) {
		// Every message is echoed to the console at FLOOD level first, before any of the file
		// checks below.
		Debugger.println(msg, Debugger.FLOOD);
		if (this.log != null) {
			if (msg != null) {
				// The file gets the message only when the debug level is above SILENT and not
				// above the message's own level in Debugger's numbering.
				if (Debugger.getDebugLevel() > Debugger.SILENT
						&& Debugger.getDebugLevel() <= debugLevel) {
					// Generate new log file after a set amount of time:
					long time = System.currentTimeMillis();
					// Rotation is checked only when a message is written: the first write more
					// than 3600000 ms after logInitTime closes the current file and opens one
					// named by a fresh unique id.
					if (time > this.logInitTime + 3600000) {
						try {
							this.log.close();
							String path = this.createLogDirectory("logs",
									Identifier.createUniqueID());
							File file = new File(Debugger.getFullPath(path
									+ ".xml"));
							this.log = new BufferedWriter(new FileWriter(file,
									true));
							this.logInitTime = time;
						} catch (Exception ex) {
							// If the new file cannot be opened, file logging stops, and later
							// calls skip the file since log is null.
							this.log = null;
						}
					}
					// The stamp is year, month, day, then hour, minute and second, each passed
					// through formatValue with width 4 for the year and 2 otherwise; Calendar
					// months start at 0, hence the +1.
					Calendar calendar = Calendar.getInstance();
					String stamp = "";
					stamp += Identifier.formatValue(
							calendar.get(Calendar.YEAR), 4);
					stamp += ".";
					stamp += Identifier.formatValue(
							calendar.get(Calendar.MONTH) + 1, 2);
					stamp += ".";
					stamp += Identifier.formatValue(calendar
							.get(Calendar.DAY_OF_MONTH), 2);
					stamp += " ";
					stamp += Identifier.formatValue(calendar
							.get(Calendar.HOUR_OF_DAY), 2);
					stamp += ":";
					stamp += Identifier.formatValue(calendar
							.get(Calendar.MINUTE), 2);
					stamp += ":";
					stamp += Identifier.formatValue(calendar
							.get(Calendar.SECOND), 2);
					try {
						this.log.write(stamp + ": " + msg);
						// A newline is added only when missing, so stack traces that already end
						// in one do not leave a blank line.
						if (!msg.endsWith("\n")) {
							this.log.write("\n");
						}
						// Flushing after each entry puts it in the file at once instead of waiting
						// for the buffer to fill.
						this.log.flush();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Appends an exception stack trace to the log file and to the standard
	 * output.
	 */
	public void appendLog(Exception ex) {
		// Renders the full stack trace into a string and logs it at ERROR level; if that fails,
		// the trace is printed to the console instead.
		try {
			StringWriter errlog = new StringWriter();
			PrintWriter pw = new PrintWriter(errlog);
			ex.printStackTrace(pw);
			String msg = errlog.toString();
			this.appendLog(msg, Debugger.ERROR);
		} catch (Exception e) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gets path to a data file according to the file system layout.
	 */
	private String getFilePath(String userid, String filename) {
		// Splits the id into its first four characters, the next two, the next two and the
		// remainder, e.g. ABCD1234xyz with userdata.xml gives ABCD/12/34/xyz/userdata.xml relative
		// to the working directory; an id shorter than eight characters makes substring throw
		// StringIndexOutOfBoundsException.
		if (userid != null) {
			if (filename != null) {
				return userid.substring(0, 4) + "/" + userid.substring(4, 6)
						+ "/" + userid.substring(6, 8) + "/"
						+ userid.substring(8) + "/" + filename;
			}
		}
		return null;
	}

	/**
	 * Saves data to a specified data file.
	 */
	private boolean saveData(String userid, String filename, XMLTree content) {
		if (userid != null) {
			if (filename != null) {
				if (content != null) {
					// Serialises the whole tree and overwrites the file in the user's folder,
					// which createUserDirectory makes for new users.
					String data = content.toString();
					if (FileManager.writeFile(this.getFilePath(userid, filename), data)) {
						// At exactly the ERROR debug level, the content of every saved file is
						// also copied into the log.
						if (Debugger.getDebugLevel() == Debugger.ERROR) {
							this.appendLog(data, Debugger.ERROR);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Loads data from a specified data file.
	 */
	private String loadData(String userid, String filename) {
		if (userid != null) {
			if (filename != null) {
				// Callers treat a null result as no stored data.
				return FileManager.readFile(this.getFilePath(userid, filename));
			}
		}
		return null;
	}

	/**
	 * Deletes a specified data file.
	 */
	private boolean deleteData(String userid, String filename) {
		if (userid != null) {
			if (filename != null) {
				return FileManager.deleteFile(this.getFilePath(userid, filename));
			}
		}
		return false;
	}

	/**
	 * Creates the year/month/day folders for a log file and returns its path
	 * without extension.
	 */
	private String createLogDirectory(String parent, String filename) {
		// Creates each level only when missing, e.g. parent logs and name ABCD1234xyz give
		// logs/ABCD/12/34/ABCD1234xyz; a level that can neither be found nor created returns null.
		if (parent != null) {
			if (filename != null) {
				String newPath = parent + "/" + filename.substring(0, 4);
				if (FileManager.fileExists(newPath) || FileManager.createDirectory(newPath)) {
					parent = newPath;
					newPath = parent + "/" + filename.substring(4, 6);
					if (FileManager.fileExists(newPath) || FileManager.createDirectory(newPath)) {
						parent = newPath;
						newPath = parent + "/" + filename.substring(6, 8);
						if (FileManager.fileExists(newPath) || FileManager.createDirectory(newPath)) {
							return newPath + "/" + filename;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Creates a folder to store user data according to the file system layout.
	 */
	private boolean createUserDirectory(String userid) {
		// Uses the same four-level split as getFilePath; success holds the result of the most
		// recent creation attempted and stays true when every level already exists.
		if (userid != null) {
			boolean success = true;
			String newPath = userid.substring(0, 4);
			if (!FileManager.fileExists(newPath)) {
				success = FileManager.createDirectory(newPath);
			}
			String parent = newPath;
			newPath = parent + "/" + userid.substring(4, 6);
			if (!FileManager.fileExists(newPath)) {
				success = FileManager.createDirectory(newPath);
			}
			parent = newPath;
			newPath = parent + "/" + userid.substring(6, 8);
			if (!FileManager.fileExists(newPath)) {
				success = FileManager.createDirectory(newPath);
			}
			parent = newPath;
			newPath = parent + "/" + userid.substring(8);
			if (!FileManager.fileExists(newPath)) {
				success = FileManager.createDirectory(newPath);
			}
			return success;
		}
		return false;
	}

	/**
	 * Deletes a user folder according to the file system layout.
	 */
	private boolean deleteUserDirectory(String userid) {
		if (userid != null) {
			boolean success = true;
			// Deletes only the innermost id folder and leaves the shared upper levels in place; a
			// folder that is already gone counts as success.
			String newPath = userid.substring(0, 4) + "/"
					+ userid.substring(4, 6) + "/" + userid.substring(6, 8)
					+ "/" + userid.substring(8);
			if (FileManager.fileExists(newPath)) {
				success = FileManager.deleteDirectory(newPath);
			}
			return success;
		}
		return false;
	}

	/**
	 * Checks if a specified user name is allowed.
	 */
	private boolean isAllowedUsername(String username) {
		// Accepts only ASCII letters and digits, tested by char code ranges 97-122, 65-90 and
		// 48-57; null and empty names are rejected, as is any other character such as an
		// underscore, a space or a non-ASCII letter.
		if (username != null) {
			int length = username.length();
			if (length == 0) {
				return false;
			}
			for (int i = 0; i < length; i++) {
				char c = username.charAt(i);
				if (c >= 97 && c <= 122) {
					continue; // a-z
				} else if (c >= 65 && c <= 90) {
					continue; // A-Z
				} else if (c >= 48 && c <= 57) {
					continue; // 0-9
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Errors from the XMLNode-returning methods are nodes named error carrying the message in
	 * desc, which callers recognise by the node name.
	 */
	private XMLNode getErrorNode(String msg) {
		XMLNode error = new XMLNode("error");
		error.addAttribute("desc", msg);
		return error;
	}

	/**
	 * Creates a new user entry.
	 */
	public XMLNode UserCreate(String username, String password, String version) {
		// Checks run in a fixed order: exact version, username characters, password shape, free
		// username, new id, then folder and file, and the first failure picks the message. The
		// password must already pass SecureHash.isSecureHash and is stored as given.
		if (version != null) {
			if (version.compareTo(Database.VERSION) == 0) {
				if (this.isAllowedUsername(username)) {
					if (SecureHash.isSecureHash(password)) {
						XMLNode user = this.findUserNodeByUsername(username);
						if (user == null) {
							String userid = Identifier.createUniqueID();
							if (userid != null) {
								// The user element is assembled as text; username needs no
								// escaping because isAllowedUsername has already limited it to
								// letters and digits.
								XMLTree userdata = new XMLTree(
										"<user userid=\"" + userid
												+ "\" username=\"" + username
												+ "\" password=\"" + password + "\"/>\n");
								if (this.createUserDirectory(userid)) {
									if (this.saveData(userid, "userdata.xml",
											userdata)) {
										// Only after both the folder and userdata.xml exist does
										// the user join the in-memory list, so a failed save
										// leaves no new entry in memory.
										user = new XMLNode(userdata.getRoot());
										this.userList.getRoot()
												.addChild(user);
										return user;
									} else {
										return this
												.getErrorNode("User creation failed due to invalid user data.");
									}
								} else {
									return this
											.getErrorNode("User creation failed due to invalid user data.");
								}
							} else {
								return this
										.getErrorNode("User creation failed due to an invalid user id.");
							}
						} else {
							return this
									.getErrorNode("User creation failed due to an existing user.");
						}
					} else {
						return this
								.getErrorNode("User creation failed due to an invalid password.");
					}
				} else {
					return this
							.getErrorNode("User creation failed due to an invalid username.");
				}
			} else {
				return this.getErrorNode("Your client software needs to be updated.\nThis server requires version "
						+ Database.VERSION + " or newer.");
			}
		} else {
			return this.getErrorNode("Your client software needs to be updated.\nThis server requires version "
					+ Database.VERSION + " or newer.");
		}
	}

	/**
	 * Verifies a user from its credentials.
	 */
	public XMLNode UserVerify(String username, String securehash,
			String session, String version) {
		// The client proves its password by sending SecureHash.createHash of the stored password
		// with the session value; the server recomputes that and requires an exact match.
		if (version != null) {
			if (version.compareTo(Database.VERSION) == 0) {
				XMLNode user = null;
				if ((user = this.findUserNodeByUsername(username)) != null) {
					if (SecureHash.isSecureHash(securehash)) {
						String testPass = SecureHash.createHash(user
								.getAttribute("password"), session);
						if (testPass != null) {
							if (testPass.compareTo(securehash) == 0) {
								// Update last login info:
								String time = "" + System.currentTimeMillis();
								if (user.getAttribute("lastlogin") != null) {
									user.setAttribute("lastlogin", time);
								} else {
									user.addAttribute("lastlogin", time);
								}
								XMLTree userdata = new XMLTree(user);
								if (this.saveData(user.getAttribute("userid"),
										"userdata.xml", userdata)) {
									return user;
								} else {
									return this
											.getErrorNode("User verification failed due to invalid user data.");
								}
							} else {
								return this
										.getErrorNode("User verification failed due to a wrong password.");
							}
						} else {
							return this
									.getErrorNode("User verification failed due to an invalid session id.");
						}
					} else {
						return this
								.getErrorNode("User verification failed due to an invalid password.");
					}
				} else {
					return this
							.getErrorNode("User verification failed due to an invalid user id.");
				}
			} else {
				return this.getErrorNode("Your client software needs to be updated.\nThis server requires version "
						+ Database.VERSION + " or newer.");
			}
		} else {
			return this.getErrorNode("Your client software needs to be updated.\nThis server requires version "
					+ Database.VERSION + " or newer.");
		}
	}

	/**
	 * Deletes a user entry.
	 */
	public String UserDelete(XMLNode user, boolean cheater) {
		// Refuses the admin account. Deleting userdata.xml is the gate: if it fails, nothing else
		// is touched; once it succeeds, the five data files, the hero, the folder, the list entry
		// and the user's highscores are all removed without checking those results.
		if (user != null) {
			String username = user.getAttribute("username");
			if (username != null) {
				if (username.compareTo(this.ADMIN_NAME) != 0) {
					// Deletions flagged as cheating are logged only when the debug level is
					// exactly ERROR.
					if (cheater && Debugger.getDebugLevel() == Debugger.ERROR) {
						this.appendLog("UserDelete (cheater): " + username, Debugger.ERROR);
					}
					String userid = user.getAttribute("userid");
					if (this.deleteData(userid, "userdata.xml")) {
						this.DataDelete(DataType.Singletons, user);
						this.DataDelete(DataType.Achievements, user);
						this.DataDelete(DataType.Highscores, user);
						this.DataDelete(DataType.KeyConfig, user);
						this.DataDelete(DataType.Statistics, user);
						// Calls the username overload, which finds the hero through the hero list;
						// for a user without a hero it returns an error string that is ignored
						// here.
						this.HeroDelete(username, cheater);
						// Delete empty user folder:
						this.deleteUserDirectory(userid);
						this.userList.getRoot().removeChild(user);
						// Remove highscores:
						this.removeHighscores(user.getAttribute("userid"));
						FileManager.writeFile("scores.xml", this.HighscoreList());
						// When the deleted user held the crown, the pointers are rebuilt from the
						// remaining users, which leaves both null unless another node still
						// carries the attribute.
						if (user == this.kingNode || user == this.queenNode) {
							// Reset king/queen pointer:
							this.initKingOrQueen();
						}
						return null;
					} else {
						return new String("User deletion failed due to missing user data.");
					}
				} else {
					return new String(
							"User deletion failed due to an invalid user name.");
				}
			} else {
				return new String("User deletion failed due to an invalid user name.");
			}
		} else {
			return new String("User deletion failed due to an invalid user id.");
		}
	}

	/**
	 * Changes a user password.
	 */
	public String UserChangePass(XMLNode user, String password) {
		if (user != null) {
			// The new value must already pass SecureHash.isSecureHash; it is set in memory first,
			// and then the whole user node is written back to userdata.xml.
			if (SecureHash.isSecureHash(password)) {
				user.setAttribute("password", new String(password));
				XMLTree userdata = new XMLTree(user);
				if (this.saveData(user.getAttribute("userid"), "userdata.xml", userdata)) {
					return null;
				} else {
					return new String(
							"Password change failed due to invalid user data.");
				}
			} else {
				return new String(
						"Password change failed due to an invalid password.");
			}
		} else {
			return new String(
					"Password change failed due to an invalid user id.");
		}
	}

	/**
	 * Maps each DataType to its file inside the user's folder; Undefined gives null, which callers
	 * report as an invalid type.
	 */
	private String getDataFile(DataType type) {
		switch (type) {
		case Singletons:
			return "singletons.xml";
		case Achievements:
			return "achievements.xml";
		case Highscores:
			return "highscores.xml";
		case KeyConfig:
			return "keyconfig.xml";
		case Statistics:
			return "statistics.xml";
		default:
			return null;
		}
	}

	/**
	 * Overwrites the file for the given type with data and refuses a tree without a root; returns
	 * null on success.
	 */
	public String DataSave(DataType type, XMLNode user, XMLTree data) {
		if (user != null) {
			String filename = this.getDataFile(type);
			if (filename != null) {
				if (data != null) {
					if (data.getRoot() != null) {
						if (this.saveData(user.getAttribute("userid"), filename, data)) {
							return null;
						} else {
							return new String(
									"User data save failed due to an invalid file handle.");
						}
					} else {
						return new String(
								"User data save failed due to invalid user data.");
					}
				} else {
					return new String(
							"User data save failed due to invalid user data.");
				}
			} else {
				return new String(
						"User data save failed due to invalid data type.");
			}
		} else {
			return new String(
					"User data save failed due to an invalid user id.");
		}
	}

	/**
	 * Parses the stored file and serialises it again, so the caller gets the tree's own
	 * formatting. A missing, unparsable or rootless file falls through to the switch below, which
	 * answers with an empty element named after the type, e.g. <statistics/>; Undefined yields
	 * null.
	 */
	public String DataLoad(DataType type, XMLNode user) {
		if (user != null) {
			String filename = this.getDataFile(type);
			if (filename != null) {
				String loadData = this.loadData(user.getAttribute("userid"), filename);
				if (loadData != null) {
					XMLTree data = new XMLTree(loadData);
					if (data.getRoot() != null) {
						return data.toString();
					}
				}
			}
		}
		switch (type) {
		case Singletons:
			return "<singletons/>";
		case Achievements:
			return "<achievements/>";
		case Highscores:
			return "<highscores/>";
		case KeyConfig:
			return "<keyconfig/>";
		case Statistics:
			return "<statistics/>";
		default:
			return null;
		}
	}

	/**
	 * Returns the missing-data message whenever deleteFile reports false; UserDelete ignores these
	 * results for types that were never saved.
	 */
	public String DataDelete(DataType type, XMLNode user) {
		if (user != null) {
			String filename = this.getDataFile(type);
			if (filename != null) {
				if (this.deleteData(user.getAttribute("userid"), filename)) {
					return null;
				} else {
					return new String(
							"User data deletion failed due to missing user data.");
				}
			} else {
				return new String(
						"User data deletion failed due to invalid data type.");
			}
		} else {
			return new String(
					"User data deletion failed due to an invalid user id.");
		}
	}

	/**
	 * Mutes a user entry.
	 */
	public String UserMute(String username) {
		XMLNode user = this.findUserNodeByUsername(username);
		if (user != null) {
			// setOrAddAttribute covers both a user muted before and one never muted; the whole
			// user node is then written to userdata.xml.
			user.setOrAddAttribute("muted", "true");
			XMLTree userdata = new XMLTree(user);
			if (this.saveData(user.getAttribute("userid"), "userdata.xml", userdata)) {
				return null;
			} else {
				return new String("User muting failed due to invalid user data.");
			}
		} else {
			return new String("User muting failed due to an invalid user id.");
		}
	}

	/**
	 * Unmutes a user entry.
	 */
	public String UserUnmute(String username) {
		XMLNode user = this.findUserNodeByUsername(username);
		if (user != null) {
			// Removes the attribute outright rather than setting it to false, then rewrites
			// userdata.xml.
			user.removeAttribute("muted");
			XMLTree userdata = new XMLTree(user);
			if (this.saveData(user.getAttribute("userid"), "userdata.xml", userdata)) {
				return null;
			} else {
				return new String("User unmuting failed due to invalid user data.");
			}
		} else {
			return new String("User unmuting failed due to an invalid user id.");
		}
	}

	/**
	 * Rebuilds the user list by placing the contents of every userdata.xml found four directory
	 * levels below the working directory, the layout getFilePath uses, inside one list element.
	 */
	private XMLTree createUserList() {
		StringBuffer buffer = new StringBuffer("<list name=\"User list\">\n");
		Vector years = FileManager.listDirectories(".");
		if (years != null) {
			// Create user list from user data files:
			for (int i = 0; i < years.size(); i++) {
				// Drops only the first directory whose name ends in logs, so the log tree is not
				// scanned as user data; the break stops the loop right after the removal shifts
				// the indices.
				if (((String) years.elementAt(i)).endsWith("logs")) {
					// Remove logs folder:
					years.remove(i);
					break;
				}
			}
			for (int i = 0; i < years.size(); i++) {
				String year = (String) years.elementAt(i);
				String yearPath = "./" + year;
				Vector months = FileManager.listDirectories(yearPath);
				if (months != null) {
					for (int j = 0; j < months.size(); j++) {
						String month = (String) months.elementAt(j);
						String monthPath = yearPath + "/" + month;
						Vector days = FileManager.listDirectories(monthPath);
						if (days != null) {
							for (int k = 0; k < days.size(); k++) {
								String day = (String) days.elementAt(k);
								String dayPath = monthPath + "/" + day;
								Vector ids = FileManager.listDirectories(dayPath);
								if (ids != null) {
									for (int l = 0; l < ids.size(); l++) {
										String id = (String) ids.elementAt(l);
										// Folders without a readable userdata.xml are skipped.
										String file = FileManager.readFile(dayPath + "/" + id
												+ "/userdata.xml");
										if (file != null) {
											buffer.append(file);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		buffer.append("</list>\n");
		// The joined text is parsed once at the end, and each file contributes its user element as
		// a child of the list.
		return new XMLTree(buffer.toString());
	}

	/**
	 * Creates a hero.
	 */
	public XMLNode HeroCreate(XMLNode user, XMLTree hero) {
		if (user != null) {
			String username = user.getAttribute("username");
			XMLNode userHero = this.findHeroNodeByUsername(username);
			if (userHero == null) {
				// Only one hero per user allowed.
				if (hero != null && hero.getRoot() != null && hero.getRoot().getAttribute("name") != null) {
					String heroname = hero.getRoot().getAttribute("name");
					XMLNode node = this.findHeroNodeByHeroname(heroname);
					if (node == null) {
						// Make sure each hero has a unique name.
						if (this.saveData(user.getAttribute("userid"), "herodata.xml", hero)) {
							// The hero name comes from client data and goes through addEntities
							// before being placed in the attribute; username is inserted as
							// stored.
							XMLTree contentTree = new XMLTree("<hero name=\"" + XMLTree.addEntities(heroname)
									+ "\" username=\"" + username + "\"/>\n");
							XMLNode heroNode = contentTree.getRoot();
							this.heroList.getRoot().addChild(heroNode);
							contentTree.setRoot(null); // Detach the node.
							return heroNode;
						} else {
							return this.getErrorNode("Hero creation failed due to an invalid file handle.");
						}
					} else {
						return this.getErrorNode("Hero creation failed due to an an existing hero.");
					}
				} else {
					return this.getErrorNode("Hero creation failed due to invalid hero data.");
				}
			} else {
				return this.getErrorNode("Hero creation failed due to an existing hero.");
			}
		} else {
			return this.getErrorNode("Hero creation failed due to an invalid user name.");
		}
	}

	/**
	 * Deletes a hero.
	 */
	public String HeroDelete(String username, boolean cheater) {
		// Looks up both nodes by username and defers to the three-argument form, which reports
		// which one is missing.
		XMLNode user = this.findUserNodeByUsername(username);
		XMLNode hero = this.findHeroNodeByUsername(username);
		return this.HeroDelete(user, hero, cheater);
	}

	/**
	 * Deletes a hero.
	 */
	public String HeroDelete(XMLNode user, XMLNode hero, boolean cheater) {
		if (user != null) {
			if (hero != null) {
				String heroname = hero.getAttribute("name");
				if (cheater && Debugger.getDebugLevel() == Debugger.ERROR) {
					this.appendLog("HeroDelete (cheater): " + heroname, Debugger.ERROR);
				}
				// The file is deleted first, and the stub is removed from heroList only if that
				// succeeds, so after a failed delete the hero can still be found.
				if (this.deleteData(user.getAttribute("userid"), "herodata.xml")) {
					this.heroList.getRoot().removeChild(hero);
					return null;
				} else {
					return new String("Hero deletion failed due to an invalid file handle.");
				}
			} else {
				return new String("Hero deletion failed due to missing hero data.");
			}
		} else {
			return new String("Hero deletion failed due to an invalid user name.");
		}
	}

	/**
	 * Saves a hero.
	 */
	public String HeroSave(XMLNode user, XMLNode hero, XMLTree herodata) {
		if (user != null) {
			if (hero != null) {
				if (herodata != null && herodata.getRoot() != null) {
					// Update hero data file:
					if (this.saveData(user.getAttribute("userid"), "herodata.xml", herodata)) {
						return null;
					} else {
						return new String("Hero saving failed due to an invalid file handle.");
					}
				} else {
					return new String("Hero saving failed due to invalid hero data.");
				}
			} else {
				return new String("Hero saving failed due to missing hero data.");
			}
		} else {
			return new String("Hero saving failed due to an invalid user name.");
		}
	}

	/**
	 * Gets a hero node from a user.
	 */
	public XMLNode HeroLoad(XMLNode user) {
		// Returns the stub from heroList, not the stored hero data.
		if (user != null) {
			return this.findHeroNodeByUsername(user.getAttribute("username"));
		}
		return null;
	}

	/**
	 * Loads a hero.
	 */
	public String HeroLoad(XMLNode user, XMLNode hero) {
		if (user != null) {
			if (hero != null) {
				String herodata = this.loadData(user.getAttribute("userid"), "herodata.xml");
				if (herodata != null) {
					XMLTree data = new XMLTree(herodata);
					if (data.getRoot() != null) {
						// Pass along the current king or queen:
						if (this.queenNode != null) {
							data.getRoot().addAttribute("queen", this.getQueen());
						} else {
							data.getRoot().addAttribute("king", this.getKing());
						}
						return data.toString();
					}
				}
			}
			return new String("<hero/>");
		}
		return null;
	}

	/**
	 * Crowns a hero as king or queen.
	 */
	public String HeroCrown(XMLNode user, XMLNode hero, boolean female) {
		if (user != null) {
			if (hero != null) {
				if (this.kingNode != null) {
					// Remove pointer from old king:
					this.kingNode.removeAttribute("king");
					XMLTree kingdata = new XMLTree(this.kingNode);
					this.saveData(this.kingNode.getAttribute("userid"), "userdata.xml", kingdata);
					this.kingNode = null;
				}
				if (this.queenNode != null) {
					// Remove pointer from old queen:
					this.queenNode.removeAttribute("queen");
					XMLTree queendata = new XMLTree(this.queenNode);
					this.saveData(this.queenNode.getAttribute("userid"), "userdata.xml",
							queendata);
					this.queenNode = null;
				}
				if (female) {
					// Set pointer to new queen:
					user.addAttribute("queen", new String(hero.getAttribute("name")));
					this.queenNode = user;
				} else {
					// Set pointer to new king:
					user.addAttribute("king", new String(hero.getAttribute("name")));
					this.kingNode = user;
				}
				XMLTree userdata = new XMLTree(user);
				if (this.saveData(user.getAttribute("userid"), "userdata.xml", userdata)) {
					return null;
				} else {
					return new String(
							"Hero saving crowning due to an invalid file handle.");
				}
			} else {
				return new String("Hero crowning failed due to missing hero data.");
			}
		} else {
			return new String("Hero crowning failed due to an invalid user name.");
		}
	}

	/**
	 * Needs userList built first; for each user it reads herodata.xml and adds a stub holding the
	 * hero's name, escaped, and the owner's username. Users without a hero file or hero name
	 * produce no stub.
	 */
	private XMLTree createHeroList() {
		if (this.userList != null) {
			StringBuffer buffer = new StringBuffer("<list name=\"Hero list\">\n");
			// Create hero list from user data:
			XMLNode user = this.userList.getRoot().getChild();
			int count = this.userList.getRoot().countChildren();
			for (int i = 0; i < count; i++) {
				String userid = user.getAttribute("userid");
				String username = user.getAttribute("username");
				String herodata = this.loadData(userid, "herodata.xml");
				if (herodata != null) {
					XMLTree tree = new XMLTree(herodata);
					String heroname = tree.getRoot().getAttribute("name");
					if (heroname != null && username != null) {
						buffer.append("<hero name=\"" + XMLTree.addEntities(heroname) + "\" username=\""
								+ username + "\"/>\n");
					}
				}
				user = user.getNext();
			}
			buffer.append("</list>\n");
			return new XMLTree(buffer.toString());
		}
		return null;
	}

	/**
	 * Adds a highscore.
	 */
	public String HighscoreAdd(XMLNode user, String heroname, int turns, int points,
			boolean female) {
		if (user != null) {
			if (heroname != null) {
				int newIndex = this.highscores.size();
				// Scans upward from the worst entry while the new result beats it, by a higher
				// score or by the same score in fewer turns. E.g. with 900, 500 in 5 turns and 500
				// in 12 turns, a new 500 in 8 turns beats index 2 but not index 1, so newIndex is
				// 2 and it lands between them; an exact tie stays below the existing entry.
				for (int i = this.highscores.size() - 1; i >= 0; i--) {
					Highscore existingScore = (Highscore) this.highscores.elementAt(i);
					if (existingScore.getScore() < points
							|| (existingScore.getScore() == points && existingScore
									.getTurns() > turns)) {
						// Move down one step...
						newIndex = i;
					} else {
						// The higher the indices, the lower the scores...
						break;
					}
				}
				boolean listUpdated = false;
				// newIndex equal to size means no entry was beaten, and then the new one is
				// appended only while fewer than HIGHSCORES are stored.
				if (newIndex < this.highscores.size()) {
					// Add to list at the relevant index:
					this.highscores.add(newIndex, new Highscore(user
							.getAttribute("userid"), heroname, turns, points, female));
					// An insert into a full list of 99 makes 100 entries, and the last, which can
					// be the one just added, is dropped.
					if (this.highscores.size() > Database.HIGHSCORES) {
						// Truncate highscore list:
						this.highscores.remove(this.highscores.size() - 1);
					}
					listUpdated = true;
				} else if (this.highscores.size() < Database.HIGHSCORES) {
					// If highscore list has not reached the maximum size,
					// throw caution to the wind and add the new highscore to
					// the end:
					this.highscores.add(new Highscore(user.getAttribute("userid"),
							heroname, turns, points, female));
					listUpdated = true;
				}
				if (listUpdated) {
					// Save new highscore list to file:
					if (FileManager.writeFile("scores.xml", this.HighscoreList())) {
						return null;
					} else {
						return new String(
								"Highscore adding failed due to an invalid file handle.");
					}
				}
				// A score that does not make the list is not an error.
				return null;
			} else {
				return new String("Highscore adding failed due to invalid hero name.");
			}
		} else {
			return new String("Highscore adding failed due to invalid user id.");
		}
	}

	/**
	 * Compiles a list of highscores.
	 */
	public String HighscoreList() {
		// Each line is a Highscore's string form between list tags; createScoreList reads each
		// child back through its userid, name, turns, score and female attributes.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<list name=\"Highscore list\">\n");
		for (int i = 0; i < this.highscores.size(); i++) {
			buffer.append("  " + this.highscores.elementAt(i) + "\n");
		}
		buffer.append("</list>\n");
		return buffer.toString();
	}

	/**
	 * Removes all highscores of a user.
	 */
	private void removeHighscores(String userid) {
		if (userid != null) {
			// Iterates backwards so that removing an element does not shift the indices still to
			// be visited.
			for (int i = this.highscores.size() - 1; i >= 0; i--) {
				if (userid.compareTo(((Highscore) this.highscores.elementAt(i)).getUserID()) == 0) {
					this.highscores.remove(i);
				}
			}
		}
	}

	/**
	 * Creates a vector of highscore objects
	 */
	private Vector createScoreList() {
		Vector list = new Vector();
		// A missing scores.xml, or one without a root, gives an empty list; file order is kept as
		// it is, so the list stays sorted only if the file was written in HighscoreAdd's order.
		String scoreFile = FileManager.readFile("scores.xml");
		if (scoreFile != null) {
			XMLTree scoreTree = new XMLTree(scoreFile);
			if (scoreTree.getRoot() != null) {
				XMLNode score = scoreTree.getRoot().getChild();
				int count = scoreTree.getRoot().countChildren();
				for (int i = 0; i < count; i++) {
					// Add each high score element to the high score vector:
					list.add(new Highscore(score.getAttribute("userid"), score
							.getAttribute("name"), score.getIntAttribute("turns"), score
							.getIntAttribute("score"), score.getBooleanAttribute("female")));
					score = score.getNext();
				}
			}
		}
		return list;
	}

}
