/*
 * Runs the game server. It reads command-line options, listens on a port, makes one Session for
 * each accepted client socket, and handles socket and timer events that arrive through one shared
 * EventDispatcher. Most user, data, hero and highscore operations are passed straight to Database.
 * Crowning and user deletion also compare king and queen before and after the call so a change of
 * ruler can be announced. Broadcast carries chat text and the admin slash commands. The sessions
 * vector and the terminating flag are shared state: accepting stops at MAX sessions and resumes on
 * a disconnect, and once terminating is set, disconnects drain the sessions and interrupt the
 * dispatcher.
 */
import java.util.Vector;

import libs.epixx.net.ServerSocket;
import libs.epixx.net.Socket;
import libs.epixx.net.SocketEvent;
import libs.epixx.net.SocketListener;
import libs.epixx.util.Debugger;
import libs.epixx.util.EventDispatcher;
import libs.epixx.util.SecureHash;
import libs.epixx.util.Timer;
import libs.epixx.util.TimerEvent;
import libs.epixx.util.TimerListener;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

public class Server implements TimerListener,SocketListener{
  /**
   * The server stops calling accept at this many sessions. -max overrides it, and any value
   * outside 1..64000 falls back to 256.
   */
  private int MAX = 256;
  /**
   * A -port value outside 0..65535 falls back to this default.
   */
  private int PORT = 45678;

  private EventDispatcher dispatcher;
  private ServerSocket socket;
  /**
   * Holds one Session per connected client socket; a session is added on CONNECTED and removed
   * when its socket disconnects.
   */
  private Vector sessions;
  private Database database;
  /**
   * Set when listening fails, when the listening socket disconnects, or when disconnect() runs;
   * once set, new connections and incoming or sent data are ignored.
   */
  private boolean terminating;
  /**
   * Non-null only after an admin /shutdown; isShuttingDown reports exactly this.
   */
  private Timer shutdownTimer;
  /**
   * Start time of the shutdown timer in milliseconds, and 0 until /shutdown is used.
   */
  private long shutdownTime;
  /**
   * Assigned by main only after the constructor returns, and read by the shutdown hook.
   */
  public static Server server;

  /**
   * Arguments are parsed first so that MAX, PORT, the block size and the debug level are in place
   * before the socket and database are created; Database also receives the full args array.
   */
  public Server(String[] args){
    //First check the arguments
    for(int i=0;i<args.length;i++){
      // An option uses its value only if one follows it. A non-numeric -max or -port makes
      // parseInt throw out of the constructor, while -bsize catches the failure.
      if(args[i].compareTo("-max") == 0 && i+1 < args.length){
        MAX = Integer.parseInt(args[i+1]);
        if(MAX < 1 || MAX > 64000){
          MAX = 256;
        }
      }else if(args[i].compareTo("-port") == 0 && i+1 < args.length){
        PORT = Integer.parseInt(args[i+1]);
        if(PORT < 0 || PORT > 65535){
          PORT = 45678;
        }
      }else if(args[i].compareTo("-bsize") == 0 && i+1 < args.length){
        try{
          // Block size in kilobytes, followed by one unit character
          int digits = args[i+1].length()-1;
          int blocksize = Integer.parseInt(args[i+1].substring(0,digits))*1024;
          if(blocksize >= Socket.MIN_BLOCK_SIZE && blocksize <= Socket.MAX_BLOCK_SIZE){
            Socket.setBlockSize(blocksize);
          }
        }catch(Exception e){
          System.err.println("Argument following -bsize is not valid.");
        }
      }else if(args[i].compareTo("-debug") == 0){
        // -debug and -flood each just set the level, so the later flag wins, and either one
        // replaces the ERROR level main set.
        Debugger.setDebugLevel(Debugger.DEBUG);
      }else if(args[i].compareTo("-flood") == 0){
        Debugger.setDebugLevel(Debugger.FLOOD);
      }
    }

    //Create the event dispatcher, server socket and session holder
    dispatcher = new EventDispatcher();
    // The server socket reports its events back to this object's handleSocketEvent through the
    // dispatcher.
    socket = new ServerSocket(dispatcher,this);
    // MAX is only the initial capacity; the real limit is enforced when deciding whether to call
    // accept again.
    sessions = new Vector(MAX);
    //Load the database
    database = new Database(dispatcher,args);


    //Close stdout & stderr
    System.out.close();
    // Anything printed after this point is lost, so the -bsize error message above is only seen
    // because argument parsing runs first; later logging goes through database.appendLog.
    System.err.close();

    //Bind the server socket
    socket.listen(PORT);

    //Add shutdown hook
    Runtime.getRuntime().addShutdownHook(new Thread(){
      // Runs at JVM exit: closes the listening socket through the static server field, then sleeps
      // one second before the hook returns.
      public void run(){
        server.disconnect();
        try{
          Thread.sleep(1000);
        }catch(InterruptedException e){
        }
      }
    });
  }
  public String getVersion(){
    return this.database.getVersion();
  }
  public int getSessions(){
    return this.sessions.size();
  }
  public int getMaxSessions(){
    return this.MAX;
  }
  public boolean isShuttingDown(){
    return this.shutdownTimer != null;
  }
  public int getShutdownTime(){
    if(this.shutdownTime > 0){
      // Seconds left of the 60-second delay, truncated by integer division: started at 1,000,000
      // ms with now at 1,015,500 gives (1,000,000+60,000-1,015,500)/1000 = 44.
      return (int)((this.shutdownTime+60000-System.currentTimeMillis())/1000);
    }
    return 0;
  }
  /**
   * Returns the first logged-in session whose username matches, in the order sessions were
   * registered. Sessions with no username yet are skipped, and a null username returns null.
   */
  public Session getSession(String username){
    if(username != null){
      for(int i=0;i<this.sessions.size();i++){
        Session session = (Session)this.sessions.elementAt(i);
        if(session.getUsername() != null){
          if(username.compareTo(session.getUsername()) == 0){
            return session;
          }
        }
      }
    }
    return null;
  }
  /**
   * Same matching as getSession, but counts every matching session; a null username gives 0.
   */
  public int getSessionCount(String username){
    int count = 0;
    if(username != null){
      for(int i=0;i<this.sessions.size();i++){
        Session session = (Session)this.sessions.elementAt(i);
        if(session.getUsername() != null){
          if(username.compareTo(session.getUsername()) == 0){
            count += 1;
          }
        }
      }
    }
    return count;
  }
  public void closeOldSessions(String username){
    if(username != null){
      boolean foundKeeper = false;
      // Walking backwards means the most recently registered match is seen first and kept; every
      // older session of that user is disconnected.
      for(int i=this.sessions.size()-1;i>=0;i--){
        Session session = (Session)this.sessions.elementAt(i);
        if(session.getUsername() != null){
          if(username.compareTo(session.getUsername()) == 0){
            //Keep the last registered session, close the others
            if(foundKeeper){
              session.disconnect();
            }else{
              foundKeeper = true;
            }
          }
        }
      }
    }
  }

  public void handleTimerEvent(TimerEvent event){
    switch(event.getID()){
      case TimerEvent.EXPIRED:
        // Only the shutdown timer matters here. Closing the listening socket leads to the
        // DISCONNECTED branch below, which ends all sessions and exits.
        if(event.getSource() == this.shutdownTimer){
          this.socket.disconnect();
        }
        break;
    }
  }

  public void handleSocketEvent(SocketEvent event){
    switch(event.getID()){
      case SocketEvent.CONNECT_FAILED:
      case SocketEvent.LISTEN_FAILED:
        // Either failure ends the server: the dispatcher is interrupted and terminating makes
        // later events no-ops.
        this.database.appendLog("Listen failed",Debugger.ERROR);
        this.dispatcher.interrupt();
        this.terminating = true;
        break;
      case SocketEvent.CONNECTED:
        if(!this.terminating){
          // The listening socket itself reported CONNECTED, so accepting is started again if it
          // has stopped.
          if(event.getSource() == this.socket){
            //The listening socket raised this event, try to continue listening
            if(!this.socket.isAccepting()){
              this.socket.accept();
            }
          }else if(event.getSource() != this.socket){
            //A client socket raised this event
            Socket socket = (Socket)event.getSource();
            //Create a Session handler that takes care of the socket
            Session session = new Session(socket,this);
            //Register it as a handler for this socket, and add it to the registry
            socket.setSocketHandler(session);
            // Setting the session as the socket's handler is what lets later events find this
            // Session again through getSocketHandler.
            this.sessions.add(session);
            this.database.appendLog("Client connected ["+event.getHost()+":"+event.getPort()+"]",Debugger.DEBUG);
            //Continue listening if we can
            if(!this.socket.isAccepting() && this.sessions.size() < this.MAX){
              this.socket.accept();
            }
          }
        }
        break;
      case SocketEvent.DISCONNECTED:
        // The listening socket closing means a full shutdown: every session is disconnected, the
        // database is closed, and the process exits with status 0.
        if(event.getSource() == this.socket){
          //The listening socket disconnected
          this.terminating = true;
          //Disconnect all sessions and sockets
          int size = this.sessions.size();
          for(int i=0;i<size;i++){
            Session session = (Session)this.sessions.elementAt(i);
            session.disconnect();
          }
          //Close the database connection
          this.database.close();
          System.exit(0);
        }else{
          //A session disconnected
          Session session = (Session)((Socket)event.getSource()).getSocketHandler();
          // Removing the session frees a slot, which is why the accept below does not check MAX
          // again.
          this.sessions.remove(session);
          this.database.appendLog("Client disconnected ["+event.getHost()+":"+event.getPort()+"]",Debugger.DEBUG);
          //If we are already terminating, don't continue listening
          if(this.terminating){
            //If this is the last session, interrupt the dispatcher
            if(this.sessions.size() == 0){
              // While terminating, the last session leaving interrupts the dispatcher instead of
              // starting to accept again.
              this.dispatcher.interrupt();
            }
          }else if(!this.socket.isAccepting()){
            //Continue listening if we can
            this.socket.accept();
          }
        }
        break;
        case SocketEvent.DATA_SENT:
          // Events from the listening socket, and sockets without a handler, are skipped.
          if(!this.terminating && event.getSource() != this.socket){
            Socket socket = (Socket)event.getSource();
            if(socket.getSocketHandler() != null){
              this.database.appendLog("Message sent ["+event.getHost()+":"+event.getPort()+"]\n"+event.getData(),Debugger.DEBUG);
              Session session = (Session)socket.getSocketHandler();
              // A session marked terminating is disconnected only after its outgoing data has been
              // sent, so that final message is written before the socket closes.
              if(session.isTerminating()){
                session.disconnect();
              }
            }
          }
          break;
        case SocketEvent.DATA_RECEIVED:
          if(!this.terminating && event.getSource() != this.socket){
            Socket socket = (Socket)event.getSource();
            if(socket.getSocketHandler() != null){
              // Null data and anything not starting with "<msg" is dropped without logging or a
              // reply.
              String message = event.getData();
              //We only accept messages starting with <msg ...
              if(message != null && (message.startsWith("<msg"))){
                // At ERROR, which main sets, only the header is logged. At the other levels the
                // full message body is logged as well.
                if(Debugger.getDebugLevel() == Debugger.ERROR){
                  this.database.appendLog("Message received ["+event.getHost()+":"+event.getPort()+"]",Debugger.ERROR);
                }else{
                  this.database.appendLog("Message received ["+event.getHost()+":"+event.getPort()+"]\n"+event.getData(),Debugger.DEBUG);
                }
                Session session = (Session)socket.getSocketHandler();
                // The raw text is parsed into an XMLTree and handed to the session that owns this
                // socket.
                session.handleReceiveEvent(new XMLTree(message));
              }
            }
          }
          break;
    }
  }

  public void appendLog(String message){
    this.database.appendLog(message,Debugger.DEBUG);
  }
  public void appendLog(String message, int debugLevel){
    this.database.appendLog(message,debugLevel);
  }

  public XMLNode UserCreate(String username, String passhash, String version){
    return this.database.UserCreate(username,passhash,version);
  }
  public XMLNode UserVerify(String username, String passhash, String sessionID, String version){
    return this.database.UserVerify(username, passhash, sessionID, version);
  }
  /**
   * King and queen are read before the delete so BroadcastHeir can compare them with the state
   * afterwards.
   */
  public String UserDelete(XMLNode userNode, boolean cheater){
    String king = this.database.getKing();
    String queen = this.database.getQueen();
    String result = this.database.UserDelete(userNode,cheater);
    // A null result means the database call succeeded; a non-null result is an error text returned
    // to the caller, and no announcement is made.
    if(result == null){
      //If one of the above Heros had the throne, announce the new heir, if any
      this.BroadcastHeir(king,queen);
    }
    return result;
  }
  public String UserChangePass(XMLNode userNode, String newPassHash){
    return this.database.UserChangePass(userNode,newPassHash);
  }






  public String DataSave(Database.DataType type, XMLNode userNode, XMLTree xmlTree){
    return this.database.DataSave(type,userNode,xmlTree);
  }
  public String DataLoad(Database.DataType type, XMLNode userNode){
    return this.database.DataLoad(type,userNode);
  }






  public XMLNode HeroCreate(XMLNode userNode, XMLTree xmlTree){
    return this.database.HeroCreate(userNode,xmlTree);
  }
  public String HeroDelete(XMLNode userNode, XMLNode heroNode, boolean cheater){
    return this.database.HeroDelete(userNode,heroNode,cheater);
  }
  public String HeroSave(XMLNode userNode, XMLNode heroNode, XMLTree xmlTree){
    return this.database.HeroSave(userNode,heroNode,xmlTree);
  }
  public XMLNode HeroLoad(XMLNode userNode){
    return this.database.HeroLoad(userNode);
  }
  public String HeroLoad(XMLNode userNode, XMLNode heroNode){
    return this.database.HeroLoad(userNode,heroNode);
  }
  /**
   * Same before-and-after royalty comparison as UserDelete, so a new ruler is announced only when
   * crowning succeeds.
   */
  public String HeroCrown(XMLNode userNode, XMLNode heroNode, boolean female){
    //Store current Royalty
    String king = this.database.getKing();
    String queen = this.database.getQueen();
    String result = this.database.HeroCrown(userNode,heroNode,female);
    if(result == null){
      //If one of the above Heros had the throne, announce the new heir, if any
      this.BroadcastHeir(king,queen);
    }
    return result;
  }



  public String HighscoreAdd(XMLNode userNode, String heroName, int turns, int score, boolean female){
    return this.database.HighscoreAdd(userNode,heroName,turns,score,female);
  }
  public String HighscoreList(){
    return this.database.HighscoreList();
  }


  /**
   * Builds the announcement from old and new royalty. An old king with a different new king
   * announces the new king. An old king with no king but a queen announces the queen. After a
   * queen, any king is announced, or a different queen. Example: previousKing "X", king null,
   * queen "Y" gives "King X is dead. Long live Queen Y!". No change, or no ruler left, sends
   * nothing.
   */
  private void BroadcastHeir(String previousKing, String previousQueen){
    /* Check if the Royalty was previously occupied */
    String king = this.database.getKing();
    String queen = this.database.getQueen();
    String message = null;
    if(previousKing != null){
      if(king != null){
        if(previousKing.compareTo(king) != 0){
          message = XMLTree.addEntities("King "+previousKing+" is dead. Long live King "+king+"!");
        }
      }else if(queen != null){
        message = XMLTree.addEntities("King "+previousKing+" is dead. Long live Queen "+queen+"!");
      }
    }else if(previousQueen != null){
      if(king != null){
        message = XMLTree.addEntities("Queen "+previousQueen+" is dead. Long live King "+king+"!");
      }else if(queen != null){
        if(previousQueen.compareTo(queen) != 0){
          message = XMLTree.addEntities("Queen "+previousQueen+" is dead. Long live Queen "+queen+"!");
        }
      }
    }
    if(message != null){
      // The crier flag and the "Town crier" source set this apart from player broadcasts; the
      // message was already escaped above.
      String[][] args = {{"crier","true"},{"source","Town crier"},{"message",message}};
      this.socket.sendMessage("broadcast",args);
    }
  }

  /**
   * Returns a reply for the sender, or null, and broadcasts message to all clients if it is still
   * non-null at the end. Each admin command either sets message to null or replaces it with an
   * announcement. Admin text without a slash, and text from a non-muted player, is broadcast
   * unchanged. It returns null when userNode, heroNode or message is null.
   */
  public String Broadcast(XMLNode userNode, XMLNode heroNode, String message, String title){
    if(userNode != null && heroNode != null && message != null){
      String username = userNode.getAttribute("username");
      boolean isAdmin = this.database.isAdmin(username);
      String response = null;
      //Only the admin can send special messages
      if(isAdmin){
        //Commands are matched against the parsed message
        String command = XMLTree.parseEntities(message);
        if(command != null){
          if(command.compareTo("/shutdown") == 0){
            if(this.shutdownTimer == null){
              // The admin's text is replaced by the announcement, and the 60-second timer's expiry
              // later closes the listening socket in handleTimerEvent.
              message = "Server is shutting down in 60 seconds.";
              this.shutdownTimer = new Timer(this.dispatcher,this,60*1000);
              this.shutdownTimer.start();
              this.shutdownTime = System.currentTimeMillis();
            }else{
              response = "Server is already shutting down.";
              message = null;
            }
          }else if(command.compareTo("/shutdown now") == 0){
            if(this.shutdownTimer == null){
              // Skips the timer and closes the listening socket straight away; message is left as
              // the admin typed it.
              this.socket.disconnect();
            }else{
              response = "Server is already shutting down.";
              message = null;
            }
          }else if(command.startsWith("/whois ")){
            String heroName = this.filterNameFromMessage(command);
            // A 19-character argument starting with a digit is looked up as a userid, anything
            // else as a hero name. E.g. "/whois 1234567890123456789" searches by userid and
            // "/whois Foo" by hero name.
            if(heroName != null && heroName.length() == 19 && (heroName.charAt(0) >= '0' && heroName.charAt(0) <= '9')){
              XMLNode tUserNode = this.database.findUserNodeByUserID(heroName);
              String tHeroName = this.database.findHeronameByUserID(heroName);
              if(tUserNode != null && tHeroName != null){
                response = XMLTree.addEntities(heroName+" = "+tUserNode.getAttribute("username")+" ["+tHeroName+"]");
              }else{
                response = XMLTree.addEntities(command+" fails due to missing user data.");
              }
            }else{
              XMLNode tUserNode = this.database.findUserNodeByHeroname(heroName);
              if(tUserNode != null){
                response = XMLTree.addEntities(heroName+" = "+tUserNode.getAttribute("username")+" ["+tUserNode.getAttribute("userid")+"]");
              }else{
                response = XMLTree.addEntities(command+" fails due to missing user data.");
              }
            }
            // Whois answers only the admin and broadcasts nothing.
            message = null;
          }else if(command.startsWith("/reset ")){
            String username2 = this.filterNameFromMessage(command);
            XMLNode tUserNode = this.database.findUserNodeByUsername(username2);
            if(tUserNode != null){
              // The new pass hash is SecureHash.createHash of the account's own username; a null
              // reply from UserChangePass is turned into a success message.
              response = this.UserChangePass(tUserNode,SecureHash.createHash(tUserNode.getAttribute("username")));
              if(response == null){
                response = XMLTree.addEntities(command+" completed succesfully.");
              }
            }else{
              response = XMLTree.addEntities(command+" fails due to missing user data.");
            }
            message = null;
          }else if(command.startsWith("/kill ")){
            String heroName2 = this.filterNameFromMessage(command);
            String username2 = this.database.findUsernameByHeroname(heroName2);
            // Admin accounts cannot be targeted; kick, ban, mute and unmute use the same guard.
            if(heroName2 != null && username2 != null && !this.database.isAdmin(username2)){
              message = heroName2+" is struck by a bolt of lightning.";
              Session session = this.getSession(username2);
              // The hero is deleted here only when its owner has no open session; for an online
              // player only the lightning message is broadcast.
              if(session == null){
                this.database.HeroDelete(username2,false);
              }
            }else{
              response = XMLTree.addEntities(command+" fails due to missing user data.");
              message = null;
            }
          }else if(command.startsWith("/kick ")){
            String heroName2 = this.filterNameFromMessage(command);
            String username2 = this.database.findUsernameByHeroname(heroName2);
            if(heroName2 != null && username2 != null && !this.database.isAdmin(username2)){
              Session session = this.getSession(username2);
              if(session != null){
                session.disconnect();
                message = heroName2+" is hit by a boot of kicking.";
              }else{
                response = XMLTree.addEntities(command+" fails due to a missing session.");
                message = null;
              }
            }else{
              response = XMLTree.addEntities(command+" fails due to missing user data.");
              message = null;
            }
          }else if(command.startsWith("/ban ")){
            String filter = this.filterNameFromMessage(command);
            // Uses the same userid-or-hero-name rule as /whois. Either way, any open session is
            // disconnected first and the whole user is then removed through UserDelete, which may
            // announce a new ruler.
            if(filter != null && filter.length() == 19 && (filter.charAt(0) >= '0' && filter.charAt(0) <= '9')){
              String username2 = this.database.findUsernameByUserID(filter);
              if(filter != null && username2 != null && !this.database.isAdmin(username2)){
                Session session = this.getSession(username2);
                if(session != null){
                  session.disconnect();
                }
                // Going through this class's UserDelete, not the database directly, is what
                // triggers the heir announcement.
                this.UserDelete(this.database.findUserNodeByUsername(username2),false);
                message = "An unknown rogue is hit by a club of banning.";
              }else{
                response = XMLTree.addEntities(command+" fails due to missing user data.");
                message = null;
              }
            }else{
              String username2 = this.database.findUsernameByHeroname(filter);
              if(filter != null && username2 != null && !this.database.isAdmin(username2)){
                Session session = this.getSession(username2);
                if(session != null){
                  session.disconnect();
                }
                this.UserDelete(this.database.findUserNodeByUsername(username2),false);
                message = filter+" is hit by a club of banning.";
              }else{
                response = XMLTree.addEntities(command+" fails due to missing user data.");
                message = null;
              }
            }
          }else if(command.startsWith("/mute ")){
            String heroName2 = this.filterNameFromMessage(command);
            String username2 = this.database.findUsernameByHeroname(heroName2);
            if(heroName2 != null && username2 != null && !this.database.isAdmin(username2)){
              // A null from UserMute means success and leads to the broadcast announcement;
              // otherwise its error text is returned to the admin.
              response = this.database.UserMute(username2);
              if(response == null){
                message = heroName2+" is hit by a kiss of muting.";
              }else{
                message = null;
              }
            }else{
              response = XMLTree.addEntities(command+" fails due to missing user data.");
              message = null;
            }
          }else if(command.startsWith("/unmute ")){
            String heroName2 = this.filterNameFromMessage(command);
            String username2 = this.database.findUsernameByHeroname(heroName2);
            if(heroName2 != null && username2 != null && !this.database.isAdmin(username2)){
              response = this.database.UserUnmute(username2);
              if(response == null){
                message = heroName2+" is no longer muted.";
              }else{
                message = null;
              }
            }else{
              response = XMLTree.addEntities(command+" fails due to missing user data.");
              message = null;
            }
          }else if(command.compareTo("/mutes") == 0){
            // Muted usernames are joined with ", ", e.g. [a, b] gives "/mutes: a, b"; a null or
            // empty list gives "/mutes:".
            Vector usernames = this.database.getMuteList();
            if(usernames != null && usernames.size()>0){
              StringBuffer append = new StringBuffer("/mutes: ");
              for(int i=0;i<usernames.size();i++){
                if(i>0) append.append(", ");
                append.append(usernames.elementAt(i));
              }
              response = XMLTree.addEntities(append.toString());
            }else{
              response = "/mutes:";
            }
            message = null;
          }else if(command.startsWith("/")){
            response = XMLTree.addEntities(command+" is not recognized by the server.");
            message = null;
          }
        }else{
          response = "Server was unable to parse the message.";
          message = null;
        }
      }else if(this.database.isMuted(userNode)){
        response = "Your messages are blocked until you are unmuted by the admin.";
        message = null;
      }

      if(message != null){
        // The final text is escaped with addEntities before it goes into the broadcast attributes.
        message = XMLTree.addEntities(message);
        if(title != null){
          // The title attribute is only included when a title is given.
          String[][] args = {{"admin",""+isAdmin},{"source",XMLTree.addEntities(heroNode.getAttribute("name"))},{"message",message},{"title",title}};
          // At ERROR level broadcasts are still logged, with the hero name and the title.
          if(Debugger.getDebugLevel() == Debugger.ERROR) this.database.appendLog("Broadcast ("+heroNode.getAttribute("name")+" "+title+"): "+message,Debugger.ERROR);
          this.socket.sendMessage("broadcast",args);
        }else{
          String[][] args = {{"admin",""+isAdmin},{"source",XMLTree.addEntities(heroNode.getAttribute("name"))},{"message",message}};
          if(Debugger.getDebugLevel() == Debugger.ERROR) this.database.appendLog("Broadcast ("+heroNode.getAttribute("name")+"): "+message,Debugger.ERROR);
          this.socket.sendMessage("broadcast",args);
        }
      }
      return response;
    }
    return null;
  }
  /**
   * Splits on single spaces and returns the second word only when there are exactly two. "/kick
   * Foo" gives "Foo"; "/kick", "/kick Foo Bar" and "/kick  Foo" (three parts because of the empty
   * string) give null; "/kick Foo " gives "Foo" because split drops trailing empty strings.
   */
  private String filterNameFromMessage(String message){
    if(message != null){
      String[] words = message.split(" ");
      if(words != null && words.length == 2){
        return words[1];
      }
    }
    return null;
  }


  /**
   * terminating is set before the socket closes, so the disconnect handling that follows already
   * sees the server as shutting down.
   */
  public void disconnect(){
    this.terminating = true;
    this.socket.disconnect();
  }


  /**
   * The ERROR level and packed output are set before the constructor runs, so -debug or -flood in
   * args can override the level.
   */
  public static void main(String[] args){
    Debugger.setDebugLevel(Debugger.ERROR);
    Debugger.setPacked(true);
    Server.server = new Server(args);
  }
}
