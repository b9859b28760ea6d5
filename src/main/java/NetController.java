/*
 * Drives the server exchange for portal pages and online features. sendRequest, send and
 * submitScore build requests carrying the session parameters and hand them to NetworkManager,
 * while begin and update run a timed progress bar. receive marks a reply and clears the collected
 * items. handleResponses picks each response table's kind by matching its "type" against
 * HtmlElement.tagNames, then turns it into page elements, stored parameters, a redirect, user
 * records or a query result. A query result is decoded, acted on by query code, then passed to
 * postProcess and the callback; context.params, items and userList hold the shared state.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class NetController {
  private NetworkManager connector;
  /**
   * 1 while update() is tracking a request, 0 otherwise.
   */
  public int status;
  /**
   * Progress bar value from 0 to 100.
   */
  public int progress;
  private int progressTicks;
  /**
   * Set once a reply or an error arrives; update() then completes the bar.
   */
  public boolean responded;
  /**
   * Ticks spent waiting; once past 300 the request times out.
   */
  private int waitTicks;
  private GameContext context;
  /**
   * Records from type-11 responses of the current batch; receive() clears it.
   */
  private Vector items;
  /**
   * Must be set before any query-result response arrives, since handleResponses calls it without a
   * check.
   */
  ActionListener callback;
  private GamePanel lastInfo;
  /**
   * Users from query 9, deduplicated by uid and capped at 50.
   */
  private Vector userList;

  public NetController(GameContext context) {
    this.context = context;
    this.items = new Vector();
    this.userList = new Vector();
    this.connector = new NetworkManager(context, this);
  }

  public final void start() {
    this.connector.start();
  }

  public final void stop() {
    this.connector.resume();
  }

  public final void abort() {
    this.connector.pause();
  }

  /**
   * In online mode any open page is cleared and downloaded images are dropped before the batch
   * builds a new page.
   */
  public final void handleResponses(Hashtable[] responses) {
    if (GameContext.online) {
      if (this.context.getCurrentScreen().portalOpen) {
        this.context.getCurrentScreen().clearPage();
      }

      BaseScreen.downloads.removeAllElements();
    }

    for (int i = 0; i < responses.length; ++i) {
      int typeIndex = -1;
      String type = getString(responses[i], "type");

      // A type not found in tagNames leaves typeIndex at -1, and the response is ignored.
      for (int j = 0; j < HtmlElement.tagNames.length; ++j) {
        if (HtmlElement.tagNames[j].equals(type)) {
          typeIndex = j;
          break;
        }
      }

      Hashtable param;
      switch (typeIndex) {
        case 0:
          param = responses[i];
          this.context.getCurrentScreen().addText(param);
          break;
        case 1:
          param = responses[i];
          this.context.getCurrentScreen().addInput(param);
          break;
        case 2:
          param = responses[i];
          this.context.getCurrentScreen().addButton(param);
          break;
        case 3:
          param = responses[i];
          // A parameter whose name ends in "_server" also sets the server address; every parameter
          // is stored in context.params under its name.
          if (getString(param, "name").endsWith("_server")) {
            ServerConfig.serverAddress = getString(param, "value");
          }

          this.context.params.put(param.get("name"), param.get("value"));
          break;
        case 4:
          this.context.getCurrentScreen().newRow();
          break;
        case 5:
          param = responses[i];
          // The image arrives Base64-encoded; an empty value or a decode failure adds no download,
          // but addImage still runs.
          String b64data = getString(param, "value");
          if (b64data.length() > 0) {
            try {
              byte[] d = Base64Decoder.decode(b64data);
              Image panel = Image.createImage(d, 0, d.length);
              BaseScreen.downloads.addElement(panel);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          this.context.getCurrentScreen().addImage(param);
          break;
        case 7:
          param = responses[i];
          // The query code comes from "id"; when it is missing, -1 selects the default branch
          // below.
          int queryCode = getInt(param, "id", -1);

          ResultInfo result;
          try {
            String resultCodeStr = getString(param, "code");
            String subCodeStr = getString(param, "subCode");
            String msgStr = getString(param, "msg");
            Hashtable parsed;
            if (resultCodeStr.length() == 0 && subCodeStr.length() == 0 && msgStr.length() == 0) {
              // "value" holds a count followed by length-prefixed key/value pairs
              byte[] d = getString(param, "value").getBytes("UTF-8");
              int ptr = 0;
              // Layout: a two-byte pair count, then for each pair a one-byte key length, the key,
              // a two-byte value length and the value; the first key length sits at offset 2 and
              // its key starts at offset 3.
              short pairCount = NetworkManager.readShort(d, ptr);
              ptr += 2;
              // A zero count leaves parsed null, so the getInt call below throws and the catch
              // produces the -1, -1, "" result.
              if (pairCount == 0) {
                parsed = null;
              } else {
                parsed = new Hashtable(pairCount);

                for (int j = 0; j < pairCount; ++j) {
                  byte keyLen = d[ptr];
                  ptr = ptr + 1;
                  String entKey = new String(d, ptr, keyLen, "UTF-8");
                  ptr += keyLen;
                  short valLen = NetworkManager.readShort(d, ptr);
                  ptr = ptr + 2;
                  String entValue = new String(d, ptr, valLen, "UTF-8");
                  ptr += valLen;
                  parsed.put(entKey, entValue);
                }
              }
            } else {
              parsed = new Hashtable(3);
              parsed.put("code", resultCodeStr);
              parsed.put("subCode", subCodeStr);
              parsed.put("msg", msgStr);
            }

            result = new ResultInfo(getInt(parsed, "code", -1), getInt(parsed, "subCode", -1), getString(parsed, "msg"));
          } catch (Exception e) {
            e.printStackTrace();
            result = new ResultInfo(-1, -1, "");
          }
          switch (queryCode) {
            // For query 1, code 1 shows the message on form 1, and code 2 closes the session
            // first; other codes do nothing here.
            case 1:
              switch (result.getCode()) {
                case 1:
                  int form = this.context.getCurrentScreen().currentForm;
                  if (form != 1) {
                    this.context.getCurrentScreen().showForm(1);
                  }

                  this.context.getCurrentScreen().onMessage(result.getMessage());
                  break;
                case 2:
                  this.context.closeSession();
                  this.context.getCurrentScreen().onMessage(result.getMessage());
              }
              break;
            case 2:
              switch (result.getCode()) {
                case 0:
                  // On success, query 2 cycles _vertifyValue from 0 up to _vCInterval and back:
                  // with an interval of 3, 2 becomes 3 and 3 becomes 0.
                  int value = Integer.parseInt((String) this.context.params.get("_vertifyValue"));
                  int max = Integer.parseInt((String) this.context.params.get("_vCInterval"));
                  if (value == max) {
                    value = 0;
                  } else {
                    ++value;
                  }

                  this.context.params.put("_vertifyValue", String.valueOf(value));
                  this.context.getCurrentScreen().onBack();
                  break;
                case 1:
                  this.context.getCurrentScreen().onMessage(result.getMessage());
                  this.context.getCurrentScreen().showForm(5);
              }
              break;
            // For any other query code, online mode goes back and shows the game screen if one
            // exists, and offline mode resumes the connector.
            default:
              if (GameContext.online) {
                this.context.getCurrentScreen().onBack();
                if (this.context.gameScreen != null) {
                  this.context.display.setCurrent(this.context.gameScreen);
                }
              } else {
                this.connector.resume();
              }
          }

          // postProcess runs before the callback, so the listener already sees lastInfo and
          // userList built from type-11 records placed earlier in the same array.
          this.postProcess(queryCode, result);
          this.callback.onEvent(queryCode, result);
          break;
        case 8:
          param = responses[i];
          this.context.getCurrentScreen().addPartLine(param);
          break;
        case 9:
          param = responses[i];
          GameScreen2 screen = this.context.getCurrentScreen();
          // A spacer shifts the row by "pixel" and starts a new row once past rowRight; for
          // example, rowX 170 plus 10 passes a right edge of 176.
          screen.rowX += getInt(param, "pixel", 0);
          if (screen.rowX > screen.rowRight) {
            screen.newRow();
          }
          break;
        case 10:
          param = responses[i];
          GameScreen2 game = this.context.getCurrentScreen();
          // A redirect sends a new request to "href" with fields from "addField", shows a
          // connecting notice and returns at once, so later responses and the final page check
          // below are skipped.
          TextBlock url = new TextBlock();
          url.hasDefault = true;
          url.text = getString(param, "href");
          FormField[] fields = game.parseFields(getString(param, "addField"));
          url.wrapText(getString(param, "cache"));
          game.lastRequest = url;
          game.net.send(url, fields);
          this.context.getCurrentScreen().showNotice("正在连接中...请稍后!");
          return;
        case 11:
          param = responses[i];
          // Only the fields each record type keeps are stored; the other reads are discarded,
          // though a non-numeric number still throws from parseInt.
          switch (getInt(param, "id", -1)) {
            case 7:
              Placeholder userInfo = new Placeholder();
              getString(param, "uid");
              getInt(param, "age", 0);
              getString(param, "dataKey");
              getString(param, "dataValue");
              getInt(param, "honor", 0);
              getInt(param, "level", 0);
              getInt(param, "lost", 0);
              getString(param, "nickName");
              getInt(param, "score", 0);
              getInt(param, "sex", 0);
              getInt(param, "status", 0);
              getInt(param, "win", 0);
              this.items.addElement(userInfo);
              break;
            case 8:
            case 10:
              // Records with ids 8 and 10 become GamePanel entries that postProcess can pick up as
              // lastInfo.
              GamePanel user = new GamePanel();
              user.uid = getString(param, "uid");
              getInt(param, "age", 0);
              getString(param, "dataKey");
              user.dataValue = getString(param, "dataValue");
              getInt(param, "level", 0);
              user.nickName = getString(param, "nickName");
              user.score = getInt(param, "score", 0);
              user.sex = getInt(param, "sex", 0);
              this.items.addElement(user);
            default:
              break;
            case 9:
              // Records with id 9 feed the deduplicated user list in postProcess.
              UserEntry entry = new UserEntry();
              entry.uid = getString(param, "uid");
              getInt(param, "age", 0);
              getString(param, "dataKey");
              getString(param, "dataValue");
              getString(param, "nickName");
              getInt(param, "score", 0);
              getInt(param, "sex", 0);
              getInt(param, "time", 0);
              getInt(param, "iType", 0);
              this.items.addElement(entry);
          }
        case 6:
      }
    }

    // An online batch that produced no page elements shows a network-busy notice.
    if (GameContext.online) {
      if (this.context.getCurrentScreen().portalOpen) {
        this.context.getCurrentScreen().finishPage();
      }

      if (this.context.getCurrentScreen().pageElements.size() == 0) {
        this.context.getCurrentScreen().showNotice("网络连接繁忙, 请稍后再试!");
      }
    }

  }

  public final void receive(Hashtable[] responses) {
    // Marks the reply for update() and empties items; the responses reach the screen only in an
    // online session with an open portal.
    this.responded = true;
    this.items.removeAllElements();
    if (GameContext.online && this.context.getCurrentScreen().portalOpen) {
      this.context.getCurrentScreen().showAnswer(responses);
    }

  }

  public static String getString(Hashtable table, String key) {
    String value;
    // A missing key reads as the empty string, never null.
    if ((value = (String) table.get(key)) == null) {
      value = "";
    }

    return value;
  }

  public static int getInt(Hashtable table, String key, int def) {
    String value;
    // A missing or empty value returns def; anything else goes through Integer.parseInt, which
    // throws NumberFormatException on non-numeric text.
    return (value = (String) table.get(key)) != null && value.length() != 0 ? Integer.parseInt(value) : def;
  }

  /**
   * Call once per tick after begin(). While waiting, progress rises by one every eighth tick up to
   * 40; after 300 waiting ticks the connector is paused and a timeout is shown, by which time
   * progress has reached 38.
   */
  public final void update() {
    if (this.status == 1) {
      if (this.responded) {
        // Once a reply arrives the bar rises by 15 a tick, clamped at 100: from 38 it goes to 53,
        // 68, 83, 98 and 100 in five ticks, after which status returns to 0.
        this.progress += 15;
        if (this.progress > 100) {
          this.progress = 100;
        }

        if (this.progress == 100) {
          this.status = 0;
        }
      } else {
        if (this.progress < 40) {
          if (this.progressTicks++ % 8 == 0) {
            ++this.progress;
          }
        }

        ++this.waitTicks;
        if (this.waitTicks > 300) {
          this.connector.pause();
          this.showError("连接超时, 请重试!");
          this.status = 0;
        }
      }
    }

  }

  /**
   * Resets every counter and flag that update() reads, so it must run before each tracked request.
   */
  public final void begin() {
    this.status = 1;
    this.progress = 0;
    this.progressTicks = 0;
    this.responded = false;
    this.waitTicks = 0;
  }

  /**
   * Setting responded lets update() complete the bar instead of timing out.
   */
  public final void showError(String msg) {
    if (GameContext.online) {
      this.context.getCurrentScreen().onMessage(msg);
    } else {
      this.connector.resume();
    }

    this.responded = true;
  }

  /**
   * Maps a query code to a request path; codes not listed leave data.text unchanged.
   */
  private static void setRequestPath(TextBlock data, int type) {
    switch (type) {
      case 1:
        data.text = "invoke/pay.m?_type=1";
        return;
      case 2:
        data.text = "invoke/pay.m?_type=2";
        return;
      case 10:
        data.text = "index.m";
        return;
      case 12:
        data.text = "scoreTop.m";
        return;
      case 16:
        data.text = "profile.m";
        return;
      case 17:
        data.text = "loginInput.m";
        return;
      case 18:
        data.text = "verify.m";
        return;
      case 20:
        data.text = "onlineList.m";
        return;
      case 100:
        data.text = "help.m";
        return;
      case 101:
        data.text = "login.m";
        return;
      case 102:
        data.text = "logout.m";
      default:
        return;
      case 1001:
        data.text = "invoke/getUserInfo.m";
        return;
      case 1002:
        data.text = "invoke/getOppUserInfo.m";
        return;
      case 1003:
        data.text = "invoke/getServTime.m";
        return;
      case 1504:
        data.text = "invoke/getFeedInfo.m?_type=0";
        return;
      case 1505:
        data.text = "invoke/getFeedInfo.m?_type=1";
        return;
      case 1506:
        data.text = "invoke/getFeedInfo.m?_type=2";
        return;
      case 1507:
        data.text = "invoke/getFeedInfo.m?_type=3";
        return;
      case 1508:
        data.text = "invoke/getFeedInfo.m?_type=4";
        return;
      case 1509:
        data.text = "invoke/joinChallenge.m";
        return;
      case 1510:
        data.text = "invoke/giveUpChallenge.m";
        return;
      case 2002:
        data.text = "invoke/getRankData.m?_type=2";
        return;
      case 2003:
        data.text = "invoke/getRankData.m?_type=1";
        return;
      case 2005:
        data.text = "invoke/getRankData.m?_type=3";
        return;
      case 2100:
        data.text = "invoke/uploadData.m";
    }
  }

  public final void sendRequest(int queryCode) {
    TextBlock url = new TextBlock();
    setRequestPath(url, queryCode);
    url.attributes = new Hashtable();
    String uidKey = (String) this.context.params.get("_uid");
    String pwd;
    // Query 18 also sends a second value: the value under "_uid" is used as a key into params, and
    // the value found there is added under that same key.
    if (queryCode == 18 && uidKey != null && (pwd = (String) this.context.params.get(uidKey)) != null) {
      url.attributes.put(uidKey, pwd);
    }

    // Auth parameters are added for every query code, and no form fields are sent.
    this.addAuthParams(url);
    this.connector.sendRequest(url, null);
  }

  public final void send(TextBlock request, FormField[] fields) {
    // A request with an empty path is dropped without sending.
    if (request.text.length() != 0) {
      this.connector.sendRequest(request, fields);
    }
  }

  /**
   * Missing session values are sent as empty strings because Hashtable rejects null values;
   * data.attributes must already exist.
   */
  private void addAuthParams(TextBlock data) {
    String uid = (String) this.context.params.get("_uid");
    String sid = (String) this.context.params.get("_sid");
    String a8 = (String) this.context.params.get("_a8");
    if (uid == null) {
      data.attributes.put("_uid", "");
    } else {
      data.attributes.put("_uid", uid);
    }

    if (sid == null) {
      data.attributes.put("_sid", "");
    } else {
      data.attributes.put("_sid", sid);
    }

    if (a8 == null) {
      data.attributes.put("_a8", "");
    } else {
      data.attributes.put("_a8", a8);
    }

  }

  /**
   * Every String argument must be non-null, since Hashtable.put throws on null.
   */
  protected final void submitScore(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue, String extInfo) {
    TextBlock data = new TextBlock();
    setRequestPath(data, 2100);
    data.attributes = new Hashtable();
    this.addAuthParams(data);
    data.attributes.put("_score", String.valueOf(score));
    data.attributes.put("_oppUin", oppUin);
    data.attributes.put("_oppScore", String.valueOf(oppScore));
    data.attributes.put("_winner", String.valueOf(winner));
    data.attributes.put("_dataKey", dataKey);
    data.attributes.put("_dataValue", dataValue);
    data.attributes.put("_extInfo", extInfo);
    this.connector.sendRequest(data, null);
  }

  /**
   * Updates derived state from the records that items holds for this batch; queries 6 and 7 leave
   * that state unchanged.
   */
  private void postProcess(int queryCode, ResultInfo result) {
    switch (queryCode) {
      case 6:
        return;
      case 7:
        if (this.items.size() > 0) {
          Object last = this.items.elementAt(this.items.size() - 1);
          if (last instanceof Placeholder) {
            return;
          }
        }
        break;
      case 8:
      case 10:
        // lastInfo is the final item only when that item is a GamePanel; otherwise it is null.
        this.lastInfo = null;
        Object last;
        if (this.items.size() > 0 && (last = this.items.elementAt(this.items.size() - 1)) instanceof GamePanel) {
          this.lastInfo = (GamePanel) last;
        }
        break;
      case 9:
        // The list is rebuilt from scratch each time, so deduplication covers only this batch's
        // UserEntry records.
        this.userList.removeAllElements();

        for (int i = 0; this.items != null && i < this.items.size(); ++i) {
          if (this.items.elementAt(i) instanceof UserEntry) {
            UserEntry ent = (UserEntry) this.items.elementAt(i);

            int p;
            for (p = 0; p < this.userList.size(); ++p) {
              UserEntry ent2 = (UserEntry) this.userList.elementAt(p);
              if (ent.uid.equals(ent2.uid)) {
                break;
              }
            }

            if (p == this.userList.size()) {
              // At 50 entries the oldest is dropped before adding, so a batch of 51 distinct uids
              // keeps the last 50.
              if (this.userList.size() == 50) {
                this.userList.removeElementAt(0);
              }

              this.userList.addElement(ent);
            }
          }
        }
    }

  }

  public final GamePanel getLastInfo() {
    return this.lastInfo;
  }

  /**
   * Also empties the user list, not only lastInfo.
   */
  public final void clearLastInfo() {
    this.lastInfo = null;
    this.userList.removeAllElements();
  }
}
