/*
 * Handles the messages of one client connection. The id attribute of each received XML root picks
 * an action. While username is null, only sesinit, seslogin and usercreate are accepted, and any
 * other id closes the connection. After login, user, data, hero, highscore and broadcast requests
 * go to Server, and replies go back through socket.sendMessage under the same id, with an error
 * parameter on failure. A malformed request sets terminating and disconnects, and once terminating
 * is set every later message is refused.
 */
import libs.epixx.net.Socket;
import libs.epixx.util.Debugger;
import libs.epixx.util.Identifier;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

public class Session
{
	/**
	 * Connection that every reply is written to; disconnect closes it.
	 */
	private Socket socket;
	private Server server;
	/**
	 * Stays null until seslogin succeeds; whether it is null decides which of the two command sets
	 * handleReceiveEvent accepts.
	 */
	private String username;

	/**
	 * Created once per session, sent to the client by sesinit and usercreate, and passed to
	 * UserVerify.
	 */
	private String sessionID;
	/**
	 * Node returned by Server on login or creation and handed to every later Server call; set to
	 * null again by userdelete and by a cheater herodelete.
	 */
	private XMLNode userNode;
	/**
	 * Set by herocreate, or on demand by heroload when empty; cleared by herodelete and
	 * userdelete.
	 */
	private XMLNode heroNode;

	/**
	 * Once true, the next message reaching handleReceiveEvent is logged as invalid and the socket
	 * is closed.
	 */
	private boolean terminating;

	public Session (Socket setSocket, Server setServer)
	{
		sessionID = Identifier.createUniqueID ();

		socket = setSocket;
		server = setServer;

		userNode = null;
		heroNode = null;
	}

	public Socket getSocket ()
	{
		return socket;
	}

	public String getUsername ()
	{
		return username;
	}

	public XMLNode getUserNode ()
	{
		return userNode;
	}

	public XMLNode getHeroNode ()
	{
		return heroNode;
	}

	public String getSessionID ()
	{
		return sessionID;
	}

	public boolean isTerminating ()
	{
		return terminating;
	}

	/**
	 * Sets terminating before closing, so any message still delivered afterwards is refused by
	 * handleReceiveEvent.
	 */
	public void disconnect ()
	{
		terminating = true;
		socket.disconnect ();
	}

	public void handleReceiveEvent (XMLTree setTree)
	{
		XMLNode rootNode = setTree.getRoot ();
		// A tree without a root, or any message after termination began, is logged as an error and
		// closes the connection.
		if ((rootNode == null) || (terminating == true))
		{
			server.appendLog ("Invalid message" , Debugger.ERROR);

			terminating = true;
			socket.disconnect ();

			return;
		}

		String	id;

		String[][]	parameters;
		String		error;

		id = rootNode.getAttribute ("id");
		// A message without an id is ignored and the connection stays open.
		if (id == null)
			return;

		if (id.compareTo ("invalid") == 0)
		{
			server.appendLog ("Invalid message (cheater)" , Debugger.ERROR);

			terminating = true;
			socket.disconnect ();

			return;
		}

		// Pre-login branch: the session has no username yet.
		if (username == null)
		{
			if (id.compareTo ("sesinit") == 0)
			{
				// Reply parameters are rows of name and value pairs, here one row {"sesid",
				// sessionID}.
				parameters = new String[1][2];

				parameters[0][0] = "sesid";
				parameters[0][1] = sessionID;

				socket.sendMessage ("sesinit" , parameters);
			}
			else
			if (id.compareTo ("seslogin") == 0)
			{
				String newUsername, newPassword;
				newUsername = rootNode.getAttribute ("username");
				newPassword = rootNode.getAttribute ("password");

				// Missing credentials close the connection without a reply.
				if ((newUsername == null) || (newPassword == null))
				{
					terminating = true;
					socket.disconnect ();

					return;
				}

				// UserVerify signals failure by returning a node named error whose desc attribute
				// carries the message; the version attribute is passed even when absent.
				XMLNode newUserNode = server.UserVerify (newUsername , newPassword , sessionID , rootNode.getAttribute ("version"));
				if (newUserNode.getName ().compareTo ("error") == 0)
				{
					// Only terminating is set, so the error reply is still sent and the next
					// incoming message closes the connection.
					terminating = true;

					parameters = new String[1][2];

					parameters[0][0] = "error";
					parameters[0][1] = newUserNode.getAttribute ("desc");

					socket.sendMessage ("seslogin" , parameters);
				}
				else
				{
					userNode = newUserNode;
					username = new String (newUsername);

					// When the server counts more than one session for this name, the older ones
					// are closed and this client gets sesexit instead of its userid.
					if (server.getSessionCount (newUsername) > 1)
					{
						server.closeOldSessions (newUsername);

						socket.sendMessage ("sesexit");
					}
					else
					{
						parameters = new String[1][2];

						parameters[0][0] = "userid";
						parameters[0][1] = newUserNode.getAttribute ("userid");

						socket.sendMessage ("seslogin" , parameters);
					}
				}
			}
			else
			if (id.compareTo ("usercreate") == 0)
			{
				// Attributes go to UserCreate unchecked; on success only userNode is stored and
				// username stays null, so later messages are still handled by the pre-login
				// branch.
				XMLNode newUserNode = server.UserCreate (rootNode.getAttribute ("username") , rootNode.getAttribute ("password") , rootNode.getAttribute ("version"));
				if (newUserNode.getName ().compareTo ("error") == 0)
				{
					terminating = true;

					parameters = new String[1][2];

					parameters[0][0] = "error";
					parameters[0][1] = newUserNode.getAttribute ("desc");

					socket.sendMessage ("usercreate" , parameters);
				}
				else
				{
					userNode = newUserNode;

					parameters = new String[1][2];

					parameters[0][0] = "sesid";
					parameters[0][1] = sessionID;

					socket.sendMessage ("usercreate" , parameters);
				}
			}
			else
			{
				// Any other id before login closes the connection.
				terminating = true;
				socket.disconnect ();
			}
		}
		else
		{
			// Logged-in branch.
			if (id.compareTo ("ping") == 0)
			{
				socket.sendMessage ("ping");
			}
			else
			if (id.compareTo ("seslogout") == 0)
			{
				terminating = true;
				socket.disconnect ();
			}
			else
			if (id.compareTo ("userdelete") == 0)
			{
				// The cheater flag is forwarded to UserDelete, then both node references are
				// dropped and the session ends.
				server.UserDelete (userNode , rootNode.getBooleanAttribute ("cheater"));

				userNode = null;
				heroNode = null;

				terminating = true;
				socket.disconnect ();
			}
			else
			if (id.compareTo ("userchangepass") == 0)
			{
				// Without a password attribute the request is ignored and no reply is sent.
				if (rootNode.getAttribute ("password") != null)
				{
					error = server.UserChangePass (userNode , rootNode.getAttribute ("password"));
					if (error == null)
					{
						parameters = new String[1][2];

						parameters[0][0] = "username";
						parameters[0][1] = username;

						socket.sendMessage ("userchangepass" , parameters);
					}
					else
					{
						// The failure reply echoes the username and adds the error text as a
						// second row.
						parameters = new String[2][2];

						parameters[0][0] = "username";
						parameters[0][1] = username;

						parameters[1][0] = "error";
						parameters[1][1] = error;

						socket.sendMessage ("userchangepass" , parameters);
					}
				}
			}
			else
			if (id.compareTo ("datasave") == 0)
			{
				String saveType;
				saveType = rootNode.getAttribute ("type");
				if (saveType != null)
				{
					// Type undefined saves all five kinds at once and needs exactly five children
					// in this fixed order: singletons, achievements, highscores, keyconfig,
					// statistics.
					if (saveType.compareTo ("undefined") == 0)
					{
						if (rootNode.countChildren () == 5)
						{
							// Each save runs only while error is still null, so the first failure
							// skips the rest; if Highscores fails, KeyConfig and Statistics are
							// not saved and the Highscores error is reported, while the two
							// earlier saves are not undone here.
							error = null;

							if (error == null)
							error = server.DataSave (Database.DataType.Singletons , userNode , new XMLTree (rootNode.getChild (0)));

							if (error == null)
							error = server.DataSave (Database.DataType.Achievements , userNode , new XMLTree (rootNode.getChild (1)));

							if (error == null)
							error = server.DataSave (Database.DataType.Highscores , userNode , new XMLTree (rootNode.getChild (2)));

							if (error == null)
							error = server.DataSave (Database.DataType.KeyConfig , userNode , new XMLTree (rootNode.getChild (3)));

							if (error == null)
							error = server.DataSave (Database.DataType.Statistics , userNode , new XMLTree (rootNode.getChild (4)));

							if (error == null)
								socket.sendMessage ("datasave");
							else
							{
								parameters = new String[1][2];

								parameters[0][0] = "error";
								parameters[0][1] = error;

								socket.sendMessage ("datasave" , parameters);
							}
						}
						else
						{
							// A child count other than five closes the connection.
							terminating = true;
							socket.disconnect ();
						}
					}
					else
					{
						// Maps the type name to a DataType; a name outside the five leaves
						// Undefined and closes the connection.
						Database.DataType saveFlag = Database.DataType.Undefined;
						if (saveType.compareTo ("singletons") == 0) saveFlag = Database.DataType.Singletons; else
						if (saveType.compareTo ("achievements") == 0) saveFlag = Database.DataType.Achievements; else
						if (saveType.compareTo ("highscores") == 0) saveFlag = Database.DataType.Highscores; else
						if (saveType.compareTo ("keyconfig") == 0) saveFlag = Database.DataType.KeyConfig; else
						if (saveType.compareTo ("statistics") == 0) saveFlag = Database.DataType.Statistics;

						if (saveFlag != Database.DataType.Undefined)
						{
							// A single-kind save takes the root's child as the data tree.
							error = server.DataSave (saveFlag , userNode , new XMLTree (rootNode.getChild ()));

							if (error == null)
								socket.sendMessage ("datasave");
							else
							{
								parameters = new String[1][2];

								parameters[0][0] = "error";
								parameters[0][1] = error;

								socket.sendMessage ("datasave" , parameters);
							}
						}
						else
						{
							terminating = true;
							socket.disconnect ();
						}
					}
				}
			}
			else
			if (id.compareTo ("dataload") == 0)
			{
				String loadType;
				loadType = rootNode.getAttribute ("type");
				// Without a type attribute the request is ignored.
				if (loadType != null)
				{
					String loadData;

					Database.DataType loadFlag = Database.DataType.Undefined;
					if (loadType.compareTo ("singletons") == 0) loadFlag = Database.DataType.Singletons; else
					if (loadType.compareTo ("achievements") == 0) loadFlag = Database.DataType.Achievements; else
					if (loadType.compareTo ("highscores") == 0) loadFlag = Database.DataType.Highscores; else
					if (loadType.compareTo ("keyconfig") == 0) loadFlag = Database.DataType.KeyConfig; else
					if (loadType.compareTo ("statistics") == 0) loadFlag = Database.DataType.Statistics;

					// Any type name outside the five, undefined included, loads all five kinds
					// joined in fixed order and reports the type as undefined.
					if (loadFlag == Database.DataType.Undefined)
					{
						parameters = new String[1][2];

						parameters[0][0] = "type";
						parameters[0][1] = "undefined";

						StringBuffer buffer = new StringBuffer ();

						buffer.append (server.DataLoad (Database.DataType.Singletons , userNode));
						buffer.append (server.DataLoad (Database.DataType.Achievements , userNode));
						buffer.append (server.DataLoad (Database.DataType.Highscores , userNode));
						buffer.append (server.DataLoad (Database.DataType.KeyConfig , userNode));
						buffer.append (server.DataLoad (Database.DataType.Statistics , userNode));

						loadData = buffer.toString ();

						socket.sendMessage ("dataload" , parameters , loadData);
					}
					else
					{
						loadData = server.DataLoad (loadFlag , userNode);

						// A null result from DataLoad is reported as a missing data file.
						if (loadData != null)
						{
							parameters = new String[1][2];

							parameters[0][0] = "type";
							parameters[0][1] = loadType;

							socket.sendMessage ("dataload" , parameters , loadData);
						}
						else
						{
							parameters = new String[1][2];

							parameters[0][0] = "error";
							parameters[0][1] = "Requested data file was not found.";

							socket.sendMessage ("dataload" , parameters);
						}
					}
				}
			}
			else
			if (id.compareTo ("herocreate") == 0)
			{
				// A herocreate message without a child element closes the connection.
				if (rootNode.getChild () != null)
				{
					XMLTree newHeroTree = new XMLTree (rootNode.getChild ());
					XMLNode newHeroNode = server.HeroCreate (userNode , newHeroTree);

					// Same error-node convention as login; on success the new hero is cached and a
					// bare acknowledgement is sent.
					if (newHeroNode.getName ().compareTo ("error") == 0)
					{
						parameters = new String[1][2];

						parameters[0][0] = "error";
						parameters[0][1] = newHeroNode.getAttribute ("desc");

						socket.sendMessage ("herocreate" , parameters);
					}
					else
					{
						heroNode = newHeroNode;
						socket.sendMessage ("herocreate");
					}
				}
				else
				{
					terminating = true;
					socket.disconnect ();
				}
			}
			else
			if (id.compareTo ("herodelete") == 0)
			{
				// With the cheater flag set, the hero is deleted in cheater mode and the whole
				// session ends; otherwise heroNode is cleared whether or not the delete succeeded.
				if (rootNode.getBooleanAttribute ("cheater") == true)
				{
					server.HeroDelete (userNode , heroNode , true);

					userNode = null;
					heroNode = null;

					terminating = true;
					socket.disconnect ();
				}
				else
				{
					error = server.HeroDelete (userNode , heroNode , false);
					heroNode = null;

					if (error == null)
						socket.sendMessage ("herodelete");
					else
					{
						parameters = new String[1][2];

						parameters[0][0] = "error";
						parameters[0][1] = error;

						socket.sendMessage ("herodelete" , parameters);
					}
				}
			}
			else
			if (id.compareTo ("herosave") == 0)
			{
				if (rootNode.getChild () != null)
				{
					XMLTree heroTree = new XMLTree (rootNode.getChild ());
					error = server.HeroSave (userNode , heroNode , heroTree);

					if (error == null)
					{
						// Setting ignoreack suppresses only the success acknowledgement; errors
						// are always reported.
						if (rootNode.getBooleanAttribute ("ignoreack") == false)
							socket.sendMessage ("herosave");
					}
					else
					{
						parameters = new String[1][2];

						parameters[0][0] = "error";
						parameters[0][1] = error;

						socket.sendMessage ("herosave" , parameters);
					}
				}
				else
				{
					terminating = true;
					socket.disconnect ();
				}
			}
			else
			if (id.compareTo ("heroload") == 0)
			{
				String heroData;

				// With no hero cached, the one-argument HeroLoad resolves it first; the
				// two-argument call then returns the hero data text.
				if (heroNode == null)
					heroNode = server.HeroLoad (userNode);

				heroData = server.HeroLoad (userNode , heroNode);

				if (heroData != null)
					socket.sendMessage ("heroload" , null , heroData);
				else
				{
					// Terminating is set but the error reply still goes out; the next message
					// closes the connection.
					terminating = true;

					parameters = new String[1][2];

					parameters[0][0] = "error";
					parameters[0][1] = "Hero loading failed due to a fatal server error.";

					socket.sendMessage ("heroload" , parameters);
				}
			}
			else
			if (id.compareTo ("herocrown") == 0)
			{
				// Success sends nothing back; only a failure gets a reply.
				error = server.HeroCrown (userNode , heroNode , rootNode.getBooleanAttribute ("female"));
				if (error != null)
				{
					parameters = new String[1][2];

					parameters[0][0] = "error";
					parameters[0][1] = error;

					socket.sendMessage ("herocrown" , parameters);
				}
			}
			else
			if (id.compareTo ("highscoreadd") == 0)
			{
				// Adds a highscore entry and sends no reply.
				server.HighscoreAdd	(userNode , rootNode.getAttribute ("name") , rootNode.getIntAttribute ("turns") , rootNode.getIntAttribute ("score") , rootNode.getBooleanAttribute ("female"));
			}
			else
			if (id.compareTo ("highscorelist") == 0)
			{
				String highscoreData = server.HighscoreList ();
				if (highscoreData != null)
					socket.sendMessage ("highscorelist" , null , highscoreData);
				else
				{
					parameters = new String[1][2];

					parameters[0][0] = "error";
					parameters[0][1] = "Highscore list is not available at this time.";

					socket.sendMessage ("highscorelist" , parameters);
				}
			}
			else
			if (id.compareTo ("broadcast") == 0)
			{
				String message , level;
				message = rootNode.getAttribute ("message");
				level = rootNode.getAttribute ("level");

				// Both message and level must be present or the connection closes; title is passed
				// as found, possibly null.
				if ((message == null) || (level == null))
				{
					terminating = true;
					socket.disconnect ();

					return;
				}

				error = server.Broadcast (userNode , heroNode , message , rootNode.getAttribute ("title"));
				if (error != null)
				{
					parameters = new String[1][2];

					parameters[0][0] = "error";
					parameters[0][1] = error;

					socket.sendMessage ("broadcast" , parameters);
				}
			}
		}
	}
}
