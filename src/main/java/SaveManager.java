/*
 * Persists game state in MIDP RecordStores, with one byte layout per store name and one record
 * number per save slot. save turns the relevant static state into bytes via serialize and writes
 * them with writeRecord, which pads the store with one-byte records up to the slot. load reads the
 * record back and passes it to deserialize, which must read fields in exactly the order serialize
 * writes them. The ROL store and the "each" store share the hero layout and rebuild a PlayerHero
 * into slots. refreshSlots loads every slot to build the slotStatus text. clearSlot overwrites
 * records with a single zero byte, which load then reports as empty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

public final class SaveManager {

   public static String eachStoreName = "RMS_SJL_EACH_NSG";
   public static String battleStoreName = "RMS_SJL_BATTLE_NSG";
   public static String activeStoreName = "RMS_SJL_ACTIVE_NSG";

   /**
    * The active save slot, 1-based. deserialize places a loaded hero at currentSlot - 1 unless
    * useExplicitSlot applies.
    */
   public static byte currentSlot = 1;

   /**
    * One loaded hero per slot, indexed by slot minus one.
    */
   public static PlayerHero[] slots = new PlayerHero[3];
   /**
    * Stays null until refreshSlots allocates it. clearSlot and serialize write into it without
    * checking, and the resulting exception is swallowed by clearSlot's catch but passed up by
    * serialize.
    */
   public static String[] slotStatus = null;

   /**
    * Written and read as three ints in the PUB layout.
    */
   public static int[] playTimes = new int[3];
   /**
    * Makes up the first five booleans of the active-store layout.
    */
   public static boolean[] heroFlags = new boolean[5];

   /**
    * Receives a copy of heroFlags on each active-store load, in a freshly allocated array.
    */
   public static boolean[] savedActiveFlags = new boolean[5];

   /**
    * When true, hero loads go into the slot passed to deserialize rather than currentSlot.
    * refreshSlots sets it only around its loop.
    */
   public static boolean useExplicitSlot = false;
   public static boolean isLoaded = false;

   /**
    * Marks slot as unused in memory, then blanks records according to the store name. The "each"
    * store clears records 1 up to heroInfo.length. The battle store clears records 1 up to
    * levelNames.length squared. A ROL or SEN name clears the slot record in both of those stores.
    * Any other name clears only the slot record. Every exception is swallowed, including a missing
    * store or a slot outside 1 to 3.
    */
   public static void clearSlot(String storeName, int slot) {
      try {
         slotStatus[slot - 1] = "\u5b58\u6863 [" + slot + "] \u5c1a\u672a\u4f7f\u7528!";
         slots[slot - 1] = null;
         RecordStore store;
         if (storeName.equals(eachStoreName)) {
            if ((store = RecordStore.openRecordStore(storeName, false)) != null) {
               // The loop also stops at the store's record count. With heroInfo.length 4 and only
               // 2 records, just records 1 and 2 are blanked.
               for (int record = 1; record < UiConstants.heroInfo.length + 1 && record <= store.getNumRecords(); record++) {
                  store.setRecord(record, new byte[]{0}, 0, 1);
               }
            }

            store.closeRecordStore();
            return;
         }

         if (storeName.equals(battleStoreName)) {
            if ((store = RecordStore.openRecordStore(storeName, false)) != null) {
               // With three level names this covers records 1 to 9, unless the store holds fewer.
               for (int record = 1; record < UiConstants.levelNames.length * UiConstants.levelNames.length + 1 && record <= store.getNumRecords(); record++) {
                  store.setRecord(record, new byte[]{0}, 0, 1);
               }
            }

            store.closeRecordStore();
            return;
         }

         // ROL and SEN are always cleared together, so a slot is never left with only one of the
         // two blanked.
         if (!storeName.equals("RMS_SJL_ROL_NSG") && !storeName.equals("RMS_SJL_SEN_NSG")) {
            if ((store = RecordStore.openRecordStore(storeName, false)) != null) {
               store.setRecord(slot, new byte[]{0}, 0, 1);
            }

            store.closeRecordStore();
            return;
         }

         if ((store = RecordStore.openRecordStore("RMS_SJL_ROL_NSG", false)) != null) {
            store.setRecord(slot, new byte[]{0}, 0, 1);
         }

         store.closeRecordStore();
         if ((store = RecordStore.openRecordStore("RMS_SJL_SEN_NSG", false)) != null) {
            store.setRecord(slot, new byte[]{0}, 0, 1);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * 序列化指定存储的数据，返回写入记录的字节内容；未知的存储名返回 null。
    */
   private static byte[] serialize(String storeName, int slot, ByteArrayOutputStream stream, DataOutputStream out) throws IOException {
      byte[] bytes;
      // Stores other than ROL and "each" each write their own layout here and return early. The
      // two hero stores skip to the shared hero layout after this block.
      if (!storeName.equals("RMS_SJL_ROL_NSG") && !storeName.equals(eachStoreName)) {
         if (storeName.equals("RMS_SJL_SEN_NSG")) {
            // The SEN layout is a mode byte, a value int, the count 100, and then 100 shorts from
            // SessionData.values.
            out.writeByte(Game.sessionMode);
            out.writeInt(Game.sessionValue);
            out.writeInt(100);

            for (int k = 0; k < 100; k++) {
               out.writeShort(SessionData.values[k]);
            }

            // The current player is recorded in this slot. The null check after it is true only
            // when Game.player itself is null.
            slots[slot - 1] = Game.player;
            int index = (byte) slot - 1;
            if (slots[index] == null) {
               slotStatus[index] = "\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!";
            }

            bytes = stream.toByteArray();
         } else if (storeName.equals("RMS_SJL_PUB_NSG")) {
            // A zero luckyNumber is given a random value here. The number is not part of the bytes
            // written.
            if (Game.luckyNumber == 0) {
               Game.luckyNumber = MathUtil.random(7) + 3;
            }

            out.writeShort(SessionData.values[52]);

            for (int k = 0; k < DialogState.packClaimed.length; k++) {
               out.writeBoolean(DialogState.packClaimed[k]);
            }

            for (int k = 0; k < Game.slotActivated.length; k++) {
               out.writeBoolean(Game.slotActivated[k]);
            }

            for (int k = 0; k < playTimes.length; k++) {
               out.writeInt(playTimes[k]);
            }

            // Each table is written as its size followed by its entries, in whatever order the
            // Hashtable enumerates them. The keys themselves are not stored, because deserialize
            // re-keys every entry by getCode().
            Enumeration keys = GameMenu.activeByKey.keys();
            out.writeInt(GameMenu.activeByKey.size());

            while (keys.hasMoreElements()) {
               Equipment item = (Equipment) GameMenu.activeByKey.get(keys.nextElement());
               MathUtil.writeData(item.state, out);
            }

            keys = GameMenu.registeredByKey.keys();
            out.writeInt(GameMenu.registeredByKey.size());

            // Registered entries also carry their stats, whereas active entries store only their
            // state. deserialize reads them back in the same shape.
            while (keys.hasMoreElements()) {
               Equipment item = (Equipment) GameMenu.registeredByKey.get(keys.nextElement());
               MathUtil.writeData(item.state, out);
               MathUtil.writeData(item.stats, out);
            }

            bytes = stream.toByteArray();
         } else if (storeName.equals("RMS_SJL_CFG_NSG")) {
            // DownloadManager writes the whole CFG layout itself, through the same stream.
            DownloadManager.write(out);
            bytes = stream.toByteArray();
         } else if (storeName.equals(battleStoreName)) {
            // Three entries of a short score, a short count and a boolean, 15 bytes in all.
            for (int k = 0; k < 3; k++) {
               out.writeShort(Game.difficultyScores[k]);
               out.writeShort(Game.difficultyCounts[k]);
               out.writeBoolean(Game.difficultyFlags[k]);
            }

            bytes = stream.toByteArray();
         } else if (storeName.equals(activeStoreName)) {
            // Five hero flags followed by the combo flag, six bytes.
            for (int k = 0; k < heroFlags.length; k++) {
               out.writeBoolean(heroFlags[k]);
            }

            out.writeBoolean(Game.comboEnabled);
            bytes = stream.toByteArray();
         } else {
            bytes = null;
         }

         return bytes;
      }

      // The shared hero layout starts here, for both ROL and "each". Every write from here to the
      // end has a matching read in deserialize, in the same position.
      out.writeInt(PlayerHero.bestStreak);
      out.writeInt(PlayerHero.globalCombo);

      for (int k = 0; k < DialogState.packClaimed.length; k++) {
         out.writeBoolean(DialogState.packClaimed[k]);
      }

      for (int k = 0; k < AchievementData.achievementUnlocked.length; k++) {
         out.writeBoolean(AchievementData.achievementUnlocked[k]);
      }

      // Prints to the console only and does not affect the bytes.
      System.out.println("CGame.player.QQ_score==" + Game.player.score);
      out.writeInt(Game.player.score);
      out.writeShort(Game.sceneId);
      out.writeInt(Game.player.exp);
      out.writeInt(Game.player.nextExp);
      out.writeInt(Game.player.showCount);
      out.writeShort(Game.spawnX);
      out.writeShort(Game.spawnY);
      // A length prefix precedes most arrays. For stats, deserialize keeps any existing array, so
      // that array must hold at least this many entries.
      out.writeInt(Game.player.stats.length);

      for (int k = 0; k < Game.player.stats.length; k++) {
         out.writeShort(Game.player.stats[k]);
      }

      Enumeration keys = Game.player.equipment.keys();
      out.writeInt(Game.player.equipment.size());

      while (keys.hasMoreElements()) {
         Equipment item = (Equipment) Game.player.equipment.get(keys.nextElement());
         MathUtil.writeData(item.state, out);
         MathUtil.writeData(item.stats, out);
      }

      keys = Game.player.items.keys();
      out.writeInt(Game.player.items.size());

      while (keys.hasMoreElements()) {
         Equipment item = (Equipment) Game.player.items.get(keys.nextElement());
         MathUtil.writeData(item.state, out);
      }

      // Each skill writes its cost followed by six fields. The order must match the Skill setters
      // called in deserialize.
      out.writeInt(Game.player.skills.length);

      for (int k = 0; k < Game.player.skills.length; k++) {
         out.writeShort(Game.player.skillCosts[k]);
         Skill skill = Game.player.skills[k];
         out.writeShort(skill.getSkillId());
         out.writeShort(skill.getLevel());
         out.writeBoolean(skill.isEnabled());
         out.writeShort(skill.getSpentPoints());
         out.writeShort(skill.getMaxLevel());
         out.writeShort(skill.getLimit());
      }

      out.writeInt(Game.player.props.length);

      for (int k = 0; k < Game.player.props.length; k++) {
         out.writeShort(Game.player.props[k]);
      }

      out.writeInt(Game.player.statusValues.length);

      for (int k = 0; k < Game.player.statusValues.length; k++) {
         out.writeShort(Game.player.statusValues[k]);
      }

      out.writeInt(Game.player.equipStats.length);

      for (int k = 0; k < Game.player.equipStats.length; k++) {
         out.writeShort(Game.player.equipStats[k]);
      }

      out.writeInt(Game.player.skillBonus.length);

      for (int k = 0; k < Game.player.skillBonus.length; k++) {
         out.writeShort(Game.player.skillBonus[k]);
      }

      // The ID counter comes first, then the pet count. Each pet's Hashtable key is written as an
      // int, so keys must be decimal strings, or parseInt throws and save returns false.
      Enumeration petKeys = Game.player.pets.keys();
      out.writeInt(Game.player.petIdCounter);
      out.writeInt(Game.player.pets.size());

      while (petKeys.hasMoreElements()) {
         String key = (String) petKeys.nextElement();
         Minion pet = (Minion) Game.player.pets.get(key);
         out.writeInt(Integer.parseInt(key));
         MathUtil.writeData(pet.stats, out);
         MathUtil.writeData(pet.attributes, out);
         out.writeInt(pet.unlocked.length);

         for (int k = 0; k < pet.unlocked.length; k++) {
            out.writeBoolean(pet.unlocked[k]);
         }
      }

      // 0 stands in the layout for "no current pet". On load it resolves to pets.get("0").
      if (Game.player.pet != null) {
         out.writeInt(Game.player.pet.petId);
      } else {
         out.writeInt(0);
      }

      // 技能树数据，读取时须保持相同顺序
      for (int k = 0; k < Game.player.skillCooldowns.length; k++) {
         MathUtil.writeData(Game.player.skillCooldowns[k], out);
      }

      out.writeBoolean(Minion.autoAttack);
      out.writeBoolean(Game.soundEnabled);
      out.writeByte(Achievements.currentIndex);
      out.writeInt(Game.bestScore);
      // Only the ROL layout carries the story, chapter and per-slot achievement flags. The "each"
      // layout goes straight from bestScore to the closing fields.
      if (storeName.equals("RMS_SJL_ROL_NSG")) {
         for (int k = 0; k < Game.storyFlags.length; k++) {
            out.writeBoolean(Game.storyFlags[k]);
         }

         for (int k = 0; k < Game.chapterFlags.length; k++) {
            for (int m = 0; m < Game.chapterFlags[k].length; m++) {
               out.writeBoolean(Game.chapterFlags[k][m]);
            }
         }

         for (int k = 0; k < GameData.achievementsUnlocked[slot - 1].length; k++) {
            out.writeBoolean(GameData.achievementsUnlocked[slot - 1][k]);
         }
      }

      // These two stats shorts are written into the layout, but deserialize reads them and
      // discards them.
      out.writeShort(Game.player.stats[2]);
      out.writeShort(Game.player.stats[4]);
      out.writeInt(Game.gold);
      bytes = stream.toByteArray();
      return bytes;
   }

   /**
    * 反序列化指定存储的数据，角色存档恢复到对应的 PlayerHero 槽位。
    */
   private static boolean deserialize(String storeName, int slot, DataInputStream in) throws IOException {
      // Non-hero stores are restored in place into static fields. The method returns true for any
      // such name, including an unknown one, which reads nothing.
      if (!storeName.equals("RMS_SJL_ROL_NSG") && !storeName.equals(eachStoreName)) {
         if (storeName.equals("RMS_SJL_SEN_NSG")) {
            Game.sessionMode = in.readByte();
            Game.sessionValue = in.readInt();
            // The count comes from the stream, and up to that many shorts are read into
            // SessionData.values. A count beyond that array's length throws, and load returns
            // false.
            int count = in.readInt();

            for (int k = 0; k < count; k++) {
               SessionData.values[k] = in.readShort();
            }
         } else if (storeName.equals("RMS_SJL_PUB_NSG")) {
            SessionData.values[52] = in.readShort();

            for (int k = 0; k < DialogState.packClaimed.length; k++) {
               DialogState.packClaimed[k] = in.readBoolean();
            }

            for (int k = 0; k < Game.slotActivated.length; k++) {
               Game.slotActivated[k] = in.readBoolean();
            }

            for (int k = 0; k < playTimes.length; k++) {
               playTimes[k] = in.readInt();
            }

            int count;
            // Loaded entries are added to the existing tables without clearing them first. An
            // entry with the same code replaces the old one, and any other entries stay.
            if ((count = in.readInt()) > 0) {
               for (int k = 0; k < count; k++) {
                  Equipment item = new Equipment();
                  item.state = MathUtil.readData(in);
                  GameMenu.activeByKey.put(item.getCode() + "", item);
               }
            }

            if ((count = in.readInt()) > 0) {
               for (int k = 0; k < count; k++) {
                  Equipment item = new Equipment();
                  item.state = MathUtil.readData(in);
                  item.stats = MathUtil.readData(in);
                  GameMenu.registeredByKey.put(item.getCode() + "", item);
               }
            }
         } else if (storeName.equals(battleStoreName)) {
            // Battle data is loaded into fresh saved* arrays, not into the difficulty* arrays that
            // serialize reads from.
            Game.savedScores = new short[3];
            Game.savedCounts = new short[3];
            Game.savedFlags = new boolean[3];

            for (int k = 0; k < 3; k++) {
               Game.savedScores[k] = in.readShort();
               Game.savedCounts[k] = in.readShort();
               Game.savedFlags[k] = in.readBoolean();
            }
         } else if (storeName.equals(activeStoreName)) {
            savedActiveFlags = new boolean[5];

            // heroFlags is updated in place, and each value is mirrored into the new
            // savedActiveFlags array.
            for (int k = 0; k < heroFlags.length; k++) {
               heroFlags[k] = in.readBoolean();
               savedActiveFlags[k] = heroFlags[k];
            }

            Game.comboEnabled = in.readBoolean();
         } else if (storeName.equals("RMS_SJL_CFG_NSG")) {
            DownloadManager.read(in);
         }

         return true;
      }

      int index;
      // The "each" store always uses currentSlot. During refreshSlots a ROL load for slot 2 goes
      // to index 1. Otherwise, with currentSlot 1, the hero goes to index 0.
      if (useExplicitSlot && !storeName.equals(eachStoreName)) {
         index = slot - 1;
      } else {
         index = currentSlot - 1;
      }

      // A new PlayerHero replaces whatever was in the slot. The equipment, items and pets tables
      // and the skillCooldowns array are filled below without being created here.
      slots[index] = new PlayerHero();
      PlayerHero.bestStreak = in.readInt();
      PlayerHero.globalCombo = in.readInt();

      for (int k = 0; k < DialogState.packClaimed.length; k++) {
         DialogState.packClaimed[k] = in.readBoolean();
      }

      for (int k = 0; k < AchievementData.achievementUnlocked.length; k++) {
         AchievementData.achievementUnlocked[k] = in.readBoolean();
      }

      slots[index].score = in.readInt();
      Game.sceneId = in.readShort();
      slots[index].exp = in.readInt();
      slots[index].nextExp = in.readInt();
      slots[index].showCount = in.readInt();
      Game.spawnX = in.readShort();
      Game.spawnY = in.readShort();
      int count = in.readInt();
      // An existing stats array is reused, so a count larger than that array throws and fails the
      // load.
      if (slots[index].stats == null) {
         slots[index].stats = new short[count];
      }

      for (int k = 0; k < count; k++) {
         slots[index].stats[k] = in.readShort();
      }

      count = in.readInt();

      for (int k = 0; k < count; k++) {
         Equipment item = new Equipment();
         item.state = MathUtil.readData(in);
         item.stats = MathUtil.readData(in);
         slots[index].equipment.put(item.getCode() + "", item);
      }

      count = in.readInt();

      for (int k = 0; k < count; k++) {
         Equipment item = new Equipment();
         item.state = MathUtil.readData(in);
         slots[index].items.put(item.getCode() + "", item);
      }

      count = in.readInt();
      // Skills are rebuilt from scratch. Each is constructed with its position k, then given the
      // six saved fields in written order.
      short[] costs = new short[count];
      Skill[] skills = new Skill[count];

      for (int k = 0; k < count; k++) {
         costs[k] = in.readShort();
         Skill skill;
         (skill = new Skill(k)).setSkillId(in.readShort());
         skill.setLevel(in.readShort());
         skill.setEnabled(in.readBoolean());
         skill.setSpentPoints(in.readShort());
         skill.setMaxLevel(in.readShort());
         skill.setLimit(in.readShort());
         skills[k] = skill;
      }

      slots[index].skills = skills;
      slots[index].skillCosts = costs;
      count = in.readInt();
      slots[index].props = new short[count];

      for (int k = 0; k < count; k++) {
         slots[index].props[k] = in.readShort();
      }

      count = in.readInt();
      slots[index].statusValues = new short[count];

      for (int k = 0; k < count; k++) {
         slots[index].statusValues[k] = in.readShort();
      }

      count = in.readInt();
      slots[index].equipStats = new short[count];

      for (int k = 0; k < count; k++) {
         slots[index].equipStats[k] = in.readShort();
      }

      count = in.readInt();
      slots[index].skillBonus = new short[count];

      for (int k = 0; k < count; k++) {
         slots[index].skillBonus[k] = in.readShort();
      }

      slots[index].petIdCounter = in.readInt();
      count = in.readInt();

      for (int k = 0; k < count; k++) {
         int petId = in.readInt();
         Minion pet;
         (pet = new Minion()).petId = petId;
         pet.stats = MathUtil.readData(in);
         pet.attributes = MathUtil.readData(in);
         // The saved number of unlocked flags is read into the Minion's existing unlocked array,
         // which must be at least that long.
         int flagCount = in.readInt();

         for (int m = 0; m < flagCount; m++) {
            pet.unlocked[m] = in.readBoolean();
         }

         slots[index].pets.put(petId + "", pet);
      }

      int currentPetId = in.readInt();
      // The current pet is looked up by its ID string. An ID with no matching pet, such as the 0
      // written for no pet, leaves pet null.
      slots[index].pet = (Minion) slots[index].pets.get(String.valueOf(currentPetId));

      // 技能树数据，顺序须与存档时一致
      for (int k = 0; k < slots[index].skillCooldowns.length; k++) {
         slots[index].skillCooldowns[k] = MathUtil.readData(in);
      }

      Minion.autoAttack = in.readBoolean();
      Game.soundEnabled = in.readBoolean();
      Achievements.currentIndex = in.readByte();
      Game.bestScore = in.readInt();
      if (storeName.equals("RMS_SJL_ROL_NSG")) {
         for (int k = 0; k < Game.storyFlags.length; k++) {
            Game.storyFlags[k] = in.readBoolean();
         }

         // The peak score is set from the bestScore value read just above, and only for ROL loads.
         slots[index].peakScore = Game.bestScore;

         for (int k = 0; k < Game.chapterFlags.length; k++) {
            for (int m = 0; m < Game.chapterFlags[k].length; m++) {
               Game.chapterFlags[k][m] = in.readBoolean();
            }
         }

         // Flags are read into the row for the resolved index. In the "each" store this block is
         // skipped.
         for (int k = 0; k < GameData.achievementsUnlocked[index].length; k++) {
            GameData.achievementsUnlocked[index][k] = in.readBoolean();
         }
      }

      // Two stats shorts are skipped to stay aligned with the layout before gold.
      in.readShort();
      in.readShort();
      Game.gold = in.readInt();
      return true;
   }

   public static boolean save(String storeName, int slot) {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         // An unknown store name makes serialize return null. writeRecord then fails on
         // bytes.length inside its own try and returns false.
         boolean written = writeRecord(storeName, slot, serialize(storeName, slot, stream, new DataOutputStream(stream)));
         stream.close();
         return written;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   public static boolean load(String storeName, int slot) {
      try {
         byte[] bytes;
         // A missing record, or one of a single byte, counts as empty. Both clearSlot and
         // writeRecord's padding leave records of exactly one zero byte.
         if ((bytes = readRecord(storeName, slot)) == null || bytes.length <= 1) {
            return false;
         }

         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
         // The result of deserialize is ignored, and any exception, such as a truncated record,
         // makes load return false. Static fields already assigned before the failure keep their
         // new values.
         deserialize(storeName, slot, stream);
         stream.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static boolean writeRecord(String storeName, int slot, byte[] bytes) {
      RecordStore store = null;
      try {
         // The store is created if absent, so saving never fails just because the store does not
         // exist yet.
         if ((store = RecordStore.openRecordStore(storeName, true)) == null) {
            return false;
         }

         // New records are padded in until the count reaches slot, so slot can be written with
         // setRecord. On an empty store with slot 3, records 1 to 3 are added and record 3 is then
         // overwritten. This relies on record IDs running from 1 with no gaps.
         while (store.getNumRecords() < slot) {
            store.addRecord(new byte[]{0}, 0, 1);
         }

         store.setRecord(slot, bytes, 0, bytes.length);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         // The store is closed on failure as well. Errors during that close are ignored so that
         // false is still returned.
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception closeException) {
            }
         }
         return false;
      }
   }

   private static byte[] readRecord(String storeName, int slot) {
      try {
         RecordStore store;
         // Opening with create set to true means reading a nonexistent store creates it empty. It
         // then has fewer records than slot, so null is returned.
         if ((store = RecordStore.openRecordStore(storeName, true)) == null || store.getNumRecords() < slot) {
            if (store != null) {
               store.closeRecordStore();
            }
            return null;
         }

         byte[] record = store.getRecord(slot);
         store.closeRecordStore();
         return record;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final void refreshSlots() {
      if (slotStatus == null) {
         // The array is allocated on first use, and the same array is reused on later refreshes.
         slotStatus = new String[3];
      }

      boolean sound = Game.soundEnabled; // listing the slots keeps the player's sound choice
      // Restores session data from SEN record 1 before the slots are listed.
      load("RMS_SJL_SEN_NSG", 1);
      // Makes each ROL load below go into slots[slot] rather than into the current slot.
      useExplicitSlot = true;

      for (int slot = 0; slot < 3; slot++) {
         // Every ROL load also overwrites shared statics such as Game.sceneId, Game.gold and the
         // story flags. After the loop they hold the values of the last slot that loaded.
         load("RMS_SJL_ROL_NSG", slot + 1);
         load("RMS_SJL_PUB_NSG", slot + 1);
         // PUB and ROL both write DialogState.packClaimed, so loading ROL again after PUB makes
         // the ROL values win. Only this second load decides whether the slot is listed as unused.
         if (!load("RMS_SJL_ROL_NSG", slot + 1)) {
            slotStatus[slot] = "\u5b58\u6863 [" + (slot + 1) + "] \u5c1a\u672a\u4f7f\u7528!";
         } else {
            StringBuffer buffer = new StringBuffer();
            load(activeStoreName, slot + 1);
            // The status line shows the prefixed stats[0] of the hero that was just loaded into
            // slots[slot].
            buffer.append("\u7b49\u7ea7\uff1a" + slots[slot].stats[0]);
            slotStatus[slot] = buffer.toString();
         }
      }
      // Cleared so that later hero loads go back to using currentSlot.
      useExplicitSlot = false;
      // Each ROL load above set Game.soundEnabled from the record, so the value saved before the
      // loop is put back here.
      Game.soundEnabled = sound;
   }
}
