/**
 * Holds one highscore entry: a user id, a name, a turn count, a score and a female flag. Both
 * constructors copy the strings into new String objects, so a null userid or name throws
 * NullPointerException; the second constructor copies another entry field by field. There are no
 * setters. toString writes the entry as one self-closing XML element, escaping userid and name
 * with XMLTree.addEntities and writing the numbers and the flag as they are.
 */
public class Highscore{
  private String userid;
  private String name;
  private int turns;
  private int score;
  private boolean female;

  public Highscore(String userid, String name, int turns, int score, boolean female){
    this.userid = new String(userid);
    this.name = new String(name);
    this.turns = turns;
    this.score = score;
    this.female = female;
  }
  public Highscore(Highscore highscore){
    this.userid = new String(highscore.userid);
    this.name = new String(highscore.name);
    this.turns = highscore.turns;
    this.score = highscore.score;
    this.female = highscore.female;
  }
  public String toString(){
    return "<highscore userid=\""+libs.epixx.xml.XMLTree.addEntities(userid)+"\" name=\""+libs.epixx.xml.XMLTree.addEntities(name)+"\" turns=\""+turns+"\" score=\""+score+"\" female=\""+female+"\"/>";
  }

  public String getUserID(){
    return this.userid;
  }
  public String getName(){
    return this.name;
  }
  public int getTurns(){
    return this.turns;
  }
  public int getScore(){
    return this.score;
  }
  public boolean isFemale(){
    return this.female;
  }

}
