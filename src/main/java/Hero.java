/*
 * Models the player character: stats, level and experience, three learnable skills, a 17-slot
 * inventory and 5 shop slots of randomly rolled equipment, and timed potion and elixir refills.
 * Combat goes through attackWithSkill or checkEnemyHits. Each builds an {x, y, width, height}
 * hitbox from the hero's position and direction, then calls takeDamage on every active actor among
 * the first three of MapScreen.actors that overlaps it. takeDamage can set state 3, which
 * updateState later turns into a return to scene 0. Movement through translate updates facing and
 * follows scene markers. The image, animation data, inventory and shop arrays are static, so all
 * Hero instances share them and each constructor replaces them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Sprite{
	/**
	 * Cleared when a potion effect starts and set again when any effect task ends; startEffect
	 * begins a potion only while it is true.
	 */
	private boolean potionReady;
		
	/**
	 * 0 does nothing in updateState. useSkill sets 1, which returns to 0 once the animation
	 * finishes. 2 keeps reselecting its directional animation. takeDamage sets 3 when hp falls
	 * below zero.
	 */
	public int state;
			
	public static Image actorImage;
	
	/**
	 * A slot whose kind is -1 counts as empty for addItem.
	 */
	public static Equipment[] inventory;
	
	public static Equipment[] shopItems;
	
	public static ActorData actorData;
	
	/**
	 * Last damage taken, drawn by render as a floating number.
	 */
	public int damageShown=0;
	
	/**
	 * hurtShown, hurtY and hurtFrame drive that floating number: whether it is showing, its
	 * drawing y, and how many frames it has been drawn.
	 */
	private boolean hurtShown;
	
	private int hurtY;
	
	private byte hurtFrame;
	
	private boolean elixirReady;
	
	/**
	 * Timer and task of the most recent effect; each startEffect replaces them.
	 */
	private Timer effectTimer;
	
	private TimerTask effectTask;
	
	/**
	 * hp or energy at the moment the last effect started, with effectType (0 or 1) telling which.
	 */
	public int savedValue;
	
	public byte effectType;
	
	public int potionCount;
	
	public int elixirCount;
	
	/**
	 * Indexes 0, 1 and 2 are the three skills. Level 0 means not learned, skillExp counts uses,
	 * and skillExpNeeded starts at 30 and doubles with each skill level.
	 */
	public int skillLevels[];
	public int skillExp[];
	public int skillExpNeeded[];
	
	public int money;
	
	/**
	 * Set by translate from the last move: 2 for negative x, 4 for positive x, otherwise 1 for
	 * negative y and 3 for positive y; a zero move leaves it unchanged.
	 */
	public byte facing;
		
	public static void loadImage(){
		try{
			// On IOException actorImage keeps its previous value.
			actorImage=Image.createImage("/actor.png");
		}
		catch(IOException ioe){
			ioe.printStackTrace();
		}
	}
	
	public static void unloadImage(){
		actorImage=null;
	}
	
	public Hero(){
		super();
			
		// The image must be loaded here because the offsets at the end of the constructor read its
		// size.
		loadImage();
		potionReady=true;
		elixirReady=true;
		
		potionCount=10;
		elixirCount=0;
		
		level=1;
		name="独孤月";
		attack=10;
		defense=5;
		money=100;
		
		exp=0;
		expNeeded=100;
		
		this.skillLevels=new int[3];
		this.skillExp=new int[3];
		this.skillExpNeeded=new int[3];
		for(int i=0;i<skillExpNeeded.length;i++)this.skillExpNeeded[i]=30;
		
		// These arrays are static, so a new Hero replaces the inventory and shop of any earlier
		// one. Every slot starts as an empty Equipment with kind -1.
		inventory=new Equipment[17];
		for(int i=0;i<17;i++){
			inventory[i]=new Equipment(){};
		}
		
		shopItems=new Equipment[5];
		for(int i=0;i<5;i++){
			shopItems[i]=new Equipment(){};
		}
		
		// A load failure is only printed, so construction continues with whatever actorData holds.
		InputStream is=this.getClass().getResourceAsStream("actor.dat");
		DataInputStream dis=new DataInputStream(is);
		actorData=new ActorData();
		try{
			actorData.load(dis);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		try{
			dis.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		
		// Centres the image on point (64,64): an image 20 wide gives offsetX 54.
		this.offsetX=64-this.actorImage.getWidth()/2;
		this.offsetY=64-this.actorImage.getHeight()/2;
	}
	
	/**
	 * exp holds experience and expNeeded holds the threshold, which rises by 100 each level.
	 * Overflow is dropped and at most one level is gained per call: at 90 of 100, adding 30 levels
	 * up and restarts at 0 of 200.
	 */
	public final void addExp(int exp){
		this.exp+=exp;
			
		if(this.exp>=expNeeded){
			// At level 50 levelUp returns at once, but the threshold here still rises by 100 and
			// exp still restarts at 0.
			expNeeded+=100;
			this.exp=0;
			levelUp();
		}
	}
	
	private void levelUp(){
		// The hero level stops at 50.
		if(level==50)return;
		
		Game.showMessage("等级提升");
		
		// Each level adds 5 to max hp and max energy, refills both, and adds 2 to attack and
		// defense.
		level++;
		maxHp+=5;
		hp=maxHp;
		maxEnergy+=5;
		energy=maxEnergy;
		attack+=2;
		defense+=2;
		
		// Levels 5, 10 and 15 each teach one skill at level 1, which useSkill needs before that
		// skill can be used.
		if(level==5){
			this.skillLevels[0]=1;
			Game.showMessage("习得"+Game.skillNames[0]);
		}
		if(level==10){
			this.skillLevels[1]=1;
			Game.showMessage("习得"+Game.skillNames[1]);
		}
		if(level==15){
			this.skillLevels[2]=1;
			Game.showMessage("习得"+Game.skillNames[2]);
		}
	}

		
	/**
	 * One piece of equipment, or an empty slot while kind is -1. getAttr and setAttr use indexes
	 * 4, 5 and 6 for kind, quality and level after the four bonuses.
	 */
	public static class Equipment{
	public String name=new String();
		
		/* 属性增量：0体、1内、2攻、3防 */
		public int hpBonus;
		public int energyBonus;
		public int attackBonus;
		public int defenseBonus;
		
		/* 装备类型：0剑、1头饰、2项链、3衣服、4鞋子；品级：1~5；等级：0~4 */
		public int kind=-1;
		public int quality;
		public int level;
		
		/* 两条附加属性的编号 */
		public int[] slots=new int[2];
		
		/**
		 * Any index outside 0 to 6 returns 0.
		 */
		public final int getAttr(int which){
			switch(which){
				case 0:return hpBonus;
				case 1:return energyBonus;
				case 2:return attackBonus;
				case 3:return defenseBonus;
				case 4:return this.kind;
				case 5:return this.quality;
				case 6:return this.level;
			}
			
			return 0;
		}
		
		/**
		 * Indexes outside 0 to 6 are ignored.
		 */
		private void setAttr(int attr,int value){
			switch(attr){
				case 0:
					this.hpBonus=value;
					break;
				case 1:
					this.energyBonus=value;
					break;
				case 2:
					this.attackBonus=value;
					break;
				case 3:
					this.defenseBonus=value;
					break;
				case 4:
					this.kind=value;
					break;
				case 5:
					this.quality=value;
					break;
				case 6:
					this.level=value;
					break;
			}
		}
		
		/**
		 * roll picks a random kind, so the requested kind is written over it afterwards and the
		 * name is rebuilt to match. Quality and grade still follow the hero's level.
		 */
		public final void pickUp(int kind){
			this.roll(MapScreen.hero.level);
			this.setAttr(4,kind);
			this.refreshName();
			Game.showMessage("获得"+this.name);
		}
		
		/* 随机一个装备，等级决定装备品级概率和装备属性上限 */
		public final void roll(int level){
			// nextInt() % 5 lies in -4..4, so Math.abs gives a kind from 0 to 4.
			this.setAttr(4,Math.abs(Game.random.nextInt()%5));
			
			// The local rarity is written to field quality. The local quality, a 0..9 roll,
			// chooses field level, the grade.
			int rarity=1;
			int quality=Math.abs(Game.random.nextInt()%10);
			
			// Each band of ten hero levels allows one more quality and shifts the grade odds
			// upward. Example: at hero level 25 quality is 1 to 3, and a roll of 6 gives grade 2.
			// A level of 0 or below, or above 50, matches no band, so quality and grade keep their
			// previous values and rarity stays 1.
			if(level>0&&level<=10){
				this.setAttr(5,1);
				if(quality<6)this.setAttr(6,0);
				else this.setAttr(6,1);
			}
			else if(level>10&&level<=20){
				rarity=Math.abs(Game.random.nextInt()%2)+1;
				this.setAttr(5,rarity);
				if(quality<4)this.setAttr(6,0);
				else if(quality<7)this.setAttr(6,1);
				else this.setAttr(6,2);
			}
			else if(level>20&&level<=30){
				rarity=Math.abs(Game.random.nextInt()%3)+1;
				this.setAttr(5,rarity);
				if(quality<2)this.setAttr(6,0);
				else if(quality<5)this.setAttr(6,1);
				else if(quality<8)this.setAttr(6,2);
				else this.setAttr(6,3);
			}
			else if(level>30&&level<=40){
				rarity=Math.abs(Game.random.nextInt()%4)+1;
				this.setAttr(5,rarity);
				if(quality<1)this.setAttr(6,0);
				else if(quality<4)this.setAttr(6,1);
				else if(quality<6)this.setAttr(6,2);
				else if(quality<9)this.setAttr(6,3);
				else this.setAttr(6,4);
			}
			else if(level>40&&level<=50){
				rarity=Math.abs(Game.random.nextInt()%5)+1;
				this.setAttr(5,rarity);
				if(quality<1)this.setAttr(6,0);
				else if(quality<3)this.setAttr(6,1);
				else if(quality<6)this.setAttr(6,2);
				else if(quality<9)this.setAttr(6,3);
				else this.setAttr(6,4);
			}
			
			// Picks two different stat indexes. On a clash the second moves up by one and wraps 3
			// to 0, so 3 and 3 become 3 and 0.
			int slot0=Math.abs(Game.random.nextInt()%4);
			int slot1=Math.abs(Game.random.nextInt()%4);
			if(slot0==slot1){
				slot1++;
				if(slot1==4)slot1=0;
			}
			int bonus0=0;
			int bonus1=0;
			
			this.slots[0]=slot0;
			this.slots[1]=slot1;
			
			// For hp and energy (0, 1) the bonus at grade g is 1+5g, plus 0 to 9+5g, plus 0 to
			// rarity*5-1. Attack and defense (2, 3) use a smaller middle range of 0 to 4+5g.
			// Example: hp at grade 2 and rarity 3 gives 11 + 0..19 + 0..14, so 11 to 44.
			switch(slot0){
				case 0:
				case 1:
					switch(this.getAttr(6)){
						case 0:
							bonus0=1+Math.abs(Game.random.nextInt()%10)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 1:
							bonus0=1+5+Math.abs(Game.random.nextInt()%15)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 2:
							bonus0=1+10+Math.abs(Game.random.nextInt()%20)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 3:
							bonus0=1+15+Math.abs(Game.random.nextInt()%25)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 4:
							bonus0=1+20+Math.abs(Game.random.nextInt()%30)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
					}
					break;
				case 2:
				case 3:
					switch(this.getAttr(6)){
						case 0:
							bonus0=1+Math.abs(Game.random.nextInt()%5)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 1:
							bonus0=1+5+Math.abs(Game.random.nextInt()%10)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 2:
							bonus0=1+10+Math.abs(Game.random.nextInt()%15)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 3:
							bonus0=1+15+Math.abs(Game.random.nextInt()%20)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 4:
							bonus0=1+20+Math.abs(Game.random.nextInt()%25)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
					}
					break;
			}
			// Same table for the second stat, with its own random draws.
			switch(slot1){
				case 0:
				case 1:
					switch(this.getAttr(6)){
						case 0:
							bonus1=1+Math.abs(Game.random.nextInt()%10)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 1:
							bonus1=1+5+Math.abs(Game.random.nextInt()%15)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 2:
							bonus1=1+10+Math.abs(Game.random.nextInt()%20)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 3:
							bonus1=1+15+Math.abs(Game.random.nextInt()%25)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 4:
							bonus1=1+20+Math.abs(Game.random.nextInt()%30)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
					}
					break;
				case 2:
				case 3:
					switch(this.getAttr(6)){
						case 0:
							bonus1=1+Math.abs(Game.random.nextInt()%5)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 1:
							bonus1=1+5+Math.abs(Game.random.nextInt()%10)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 2:
							bonus1=1+10+Math.abs(Game.random.nextInt()%15)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 3:
							bonus1=1+15+Math.abs(Game.random.nextInt()%20)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
						case 4:
							bonus1=1+20+Math.abs(Game.random.nextInt()%25)+Math.abs(Game.random.nextInt()%(rarity*5));
							break;
					}
					break;
			}
			
			// Only the two chosen bonuses are written. The other two keep whatever this object
			// held before, which is 0 for a fresh slot.
			this.setAttr(slot0,bonus0);
			this.setAttr(slot1,bonus1);
			
			this.refreshName();
		}
		
		/**
		 * A kind or quality outside the table leaves name unchanged, so an empty slot keeps its
		 * empty string.
		 */
		private void refreshName(){
			switch(this.kind){
				case 0:
					switch(this.quality){
						case 1:
							this.name="檀木剑";
							break;
						case 2:
							this.name="精钢剑";
							break;
						case 3:
							this.name="赤炎剑";
							break;
						case 4:
							this.name="雷鸣刃";
							break;
						case 5:
							this.name="斩龙阔山剑";
							break;
					}
					break;
				case 1:
					switch(this.quality){
						case 1:
							this.name="粗布巾";
							break;
						case 2:
							this.name="桃木簪";
							break;
						case 3:
							this.name="萤水冠";
							break;
						case 4:
							this.name="清风冠";
							break;
						case 5:
							this.name="太极冠";
							break;
					}
					break;
				case 2:
						switch(this.quality){
						case 1:
							this.name="铜项链";
							break;
						case 2:
							this.name="银项链";
							break;
						case 3:
							this.name="金项链";
							break;
						case 4:
							this.name="水晶项链";
							break;
						case 5:
							this.name="钻石项链";
							break;
					}
					break;
				case 3:
						switch(this.quality){
						case 1:
							this.name="粗麻衣";
							break;
						case 2:
							this.name="精麻衫";
							break;
						case 3:
							this.name="秋月褂";
							break;
						case 4:
							this.name="精丝宝衣";
							break;
						case 5:
							this.name="天蝉宝衫";
							break;
					}
					break;
				case 4:
						switch(this.quality){
						case 1:
							this.name="粗麻布鞋";
							break;
						case 2:
							this.name="兽皮鞋";
							break;
						case 3:
							this.name="虎斑战靴";
							break;
						case 4:
							this.name="水月金丝靴";
							break;
						case 5:
							this.name="龙纹追风靴";
							break;
					}
					break;
			}
		}
		
		/**
		 * Exchanges the contents of every field, slots element by element. The two objects stay
		 * where they are in their arrays while their equipment trades places.
		 */
		public final void swapWith(Equipment other){
			int swap=this.attackBonus;
			this.attackBonus=other.attackBonus;
			other.attackBonus=swap;
				
			swap=this.level;
			this.level=other.level;
			other.level=swap;
				
			swap=this.defenseBonus;
			this.defenseBonus=other.defenseBonus;
			other.defenseBonus=swap;

			swap=this.energyBonus;
			this.energyBonus=other.energyBonus;
			other.energyBonus=swap;
			
			swap=this.quality;
			this.quality=other.quality;
			other.quality=swap;
			
			String name=this.name;
			this.name=other.name;
			other.name=name;
	
			swap=this.kind;
			this.kind=other.kind;
			other.kind=swap;
			
			swap=this.slots[0];
			this.slots[0]=other.slots[0];
			other.slots[0]=swap;
			
			swap=this.slots[1];
			this.slots[1]=other.slots[1];
			other.slots[1]=swap;
			
			swap=this.hpBonus;
			this.hpBonus=other.hpBonus;
			other.hpBonus=swap;
		}
		/**
		 * Label for stat indexes 0 to 3 as held in slots; any other value gives null.
		 */
		public static String typeName(int type){
			switch(type){
				case 0:
					return "体";
				case 1:
					return "内";
				case 2:
					return "攻";
				case 3:
					return "防";
			}
			
			return null;
		}
	}
	
	
	
	public final void updateState(){
		// Acts only once finished, inherited from Sprite, is true.
		if(this.finished==false)return;
		switch(this.state){
			case 0:
				break;
			case 1:
				// A finished skill returns to state 0 and picks animation 4, 7, 1 or 10 for the
				// direction.
				this.state=0;
				// heroDirection picks the animation for one of four directions; any other value
				// keeps the current animation.
				switch(this.heroDirection){
					case 1:
						this.setAnimation(4,actorData);
						break;
					case 2:
						this.setAnimation(7,actorData);
						break;
					case 3:
						this.setAnimation(1,actorData);
						break;
					case 4:
						this.setAnimation(10,actorData);
						break;
				}
				break;
			case 2:
				// State 2 is not reset here, so each call with finished true selects its animation
				// again.
				switch(this.heroDirection){
					case 1:
						this.setAnimation(5,actorData);
						break;
					case 2:
						this.setAnimation(8,actorData);
						break;
					case 3:
						this.setAnimation(2,actorData);
						break;
					case 4:
						this.setAnimation(11,actorData);
						break;
				}
				break;
			case 3:
				// Defeat: scene 0 is loaded, the hero is placed at (170,180) with the view at
				// (104,120), and hp and energy are refilled.
				Game.mapScreen.loadScene(0,false);
				Game.mapScreen.needsRedraw=true;
				
				MapScreen.hero.offsetX=170;
				MapScreen.hero.offsetY=180;
				MapScreen.scrollX=104;
				MapScreen.scrollY=120;

				this.hp=this.maxHp;
				this.energy=this.maxEnergy;
				
				// A third of money is lost, rounded down: 100 loses 33 and keeps 67.
				int lose=this.money/3;
				this.money-=lose;
				
				Game.showMessage("负伤了");
				Game.showMessage("损失金钱"+lose);
				
				this.state=0;
				break;
		}
	}
	
	/**
	 * Returns the skill's damage, or -1 when the skill is unlearned or energy is short; a which
	 * other than 0 to 2 returns 0. state is set to 1 before the checks, so even a failed use
	 * leaves state 1 until updateState clears it after the current animation finishes.
	 */
	private int useSkill(int which){
		int damage=0;
		this.state=1;
		
		if(which==0){
			// Cost is 20, 30 or 40 energy per skill level. A skill not learned yet (level 0, until
			// levelUp teaches it) or too little energy returns -1 before any animation or
			// experience change.
			if(this.skillLevels[0]==0||this.energy<20*this.skillLevels[0])return -1;
			
			this.energy-=20*this.skillLevels[0];
			switch(this.heroDirection){
				case 1:
					this.setAnimation(13,this.actorData);
					break;
				case 2:
					this.setAnimation(14,this.actorData);
					break;
				case 3:
					this.setAnimation(12,this.actorData);
					break;
				case 4:
					this.setAnimation(15,this.actorData);
					break;
			}
			// Skill growth runs only below level 10, which caps skills at 10. skillExp is never
			// reset, so from a start of 30 the level rises at the 30th use, then the 60th, then
			// the 120th.
			if(this.skillLevels[0]<10){
				this.skillExp[0]++;
				if(this.skillExp[0]>=this.skillExpNeeded[0]){
					this.skillLevels[0]++;
					this.skillExpNeeded[0]*=2;
					
					Game.showMessage("武功等级上升");
				}
			}
			// Example: attack 20, skill level 2 and maxEnergy 50 give 20 + 40 + 5 = 65.
			damage=this.attack+20*this.skillLevels[0]+this.maxEnergy/10;
		}
		else if(which==1){
			// Costs 30 energy per skill level; damage adds 15 per level.
			if(this.skillLevels[1]==0||this.energy<30*this.skillLevels[1])return -1;
			
			this.energy-=30*this.skillLevels[1];
			switch(this.heroDirection){
				case 1:
					this.setAnimation(17,this.actorData);
					break;
				case 2:
					this.setAnimation(18,this.actorData);
					break;
				case 3:
					this.setAnimation(16,this.actorData);
					break;
				case 4:
					this.setAnimation(19,this.actorData);
					break;
			}
			if(this.skillLevels[1]<10){
				this.skillExp[1]++;
				if(this.skillExp[1]>=this.skillExpNeeded[1]){
					this.skillLevels[1]++;
					this.skillExpNeeded[1]*=2;
					
					Game.showMessage("武功等级上升");
				}
			}
			damage=this.attack+15*this.skillLevels[1]+this.maxEnergy/10;
		}
		else if(which==2){
			// Costs 40 energy per skill level; damage adds 10 per level.
			if(this.skillLevels[2]==0||this.energy<40*this.skillLevels[2])return -1;
			
			this.energy-=40*this.skillLevels[2];
			switch(this.heroDirection){
				case 1:
					this.setAnimation(21,this.actorData);
					break;
				case 2:
					this.setAnimation(22,this.actorData);
					break;
				case 3:
					this.setAnimation(20,this.actorData);
					break;
				case 4:
					this.setAnimation(23,this.actorData);
					break;
			}
			if(this.skillLevels[2]<10){
				this.skillExp[2]++;
				if(this.skillExp[2]>=this.skillExpNeeded[2]){
					this.skillLevels[2]++;
					this.skillExpNeeded[2]*=2;
					
					Game.showMessage("武功等级上升");
				}
			}
			damage=this.attack+10*this.skillLevels[2]+this.maxEnergy/10;
		}
		
		return damage;
	}
	
	public final void checkEnemyHits(){
		// Maps with mapKind 0 have no combat and are skipped.
		if(MapScreen.mapKind==0)return;
		
		int[] hitbox=this.getAttackHitbox();
		// Only the first three actors are checked, and normal attacks deal the hero's attack as damage.
		for(int i=0;i<3;i++){
			if(MapScreen.actors[i].active==false)continue;
			
			int[] enemyBox=MapScreen.actors[i].getHitBox();
			if(MapScreen.rectsOverlap(hitbox[0],hitbox[1],hitbox[2],hitbox[3],enemyBox[0],enemyBox[1],enemyBox[2],enemyBox[3]))
				MapScreen.actors[i].takeDamage(this.attack);
		
		}
	}
	
	public final void attackWithSkill(int which){
		// Ignored while a skill is in progress (state 1). useSkill runs before the mapKind check,
		// so on a mapKind 0 map energy and skill experience are still spent with no hit.
		if(this.state==1)return;
		
		int damage=0;
		if((damage=this.useSkill(which))==-1)return;
		
		if(MapScreen.mapKind==0)return;
		
		int[] hitbox=this.getSkillHitbox(which);
		for(int i=0;i<3;i++){
			if(MapScreen.actors[i].active==false)continue;
			
			int[] enemyBox=MapScreen.actors[i].getHitBox();
			if(MapScreen.rectsOverlap(hitbox[0],hitbox[1],hitbox[2],hitbox[3],enemyBox[0],enemyBox[1],enemyBox[2],enemyBox[3])){
				MapScreen.actors[i].takeDamage(damage);
			}
		}
	}
	
	/**
	 * Adds the four bonuses without refilling hp or energy. removeEquipment is its inverse, so the
	 * same bonus values must be removed as were applied, or the stats drift.
	 */
	public final void applyEquipment(Equipment eqp){
		this.maxHp+=eqp.hpBonus;
		this.maxEnergy+=eqp.energyBonus;
		this.attack+=eqp.attackBonus;
		this.defense+=eqp.defenseBonus;
	}
	
	public final void removeEquipment(Equipment eqp){
		this.maxHp-=eqp.hpBonus;
		this.maxEnergy-=eqp.energyBonus;
		this.attack-=eqp.attackBonus;
		this.defense-=eqp.defenseBonus;
		
		// Lowered maxima clamp current hp and energy.
		if(this.hp>this.maxHp)this.hp=this.maxHp;
		if(this.energy>this.maxEnergy)this.energy=this.maxEnergy;
	}
		
	/**
	 * Returns {x, y, width, height} in map pixels from the hero's offsets and heroDirection (1 to
	 * 4). An unknown direction or skill leaves all four values at 0.
	 */
	private int[] getSkillHitbox(int which){
		int[] hitbox=new int[4];
		if(which==0){
			switch(this.heroDirection){
				case 1:
					hitbox[0]=this.offsetX;
					hitbox[1]=this.offsetY-20;
					hitbox[2]=10;
					hitbox[3]=23;
					break;
				case 2:
					hitbox[0]=this.offsetX-20;
					hitbox[1]=this.offsetY;
					hitbox[2]=30;
					hitbox[3]=23;
					break;
				case 3:
					hitbox[0]=this.offsetX;
					hitbox[1]=this.offsetY+23;
					hitbox[2]=10;
					hitbox[3]=43;
					break;
				case 4:
					hitbox[0]=this.offsetX+10;
					hitbox[1]=this.offsetY+23;
					hitbox[2]=20;
					hitbox[3]=23;
					break;
			}
		}
		else if(which==1){
			switch(this.heroDirection){
				case 1:
					hitbox[0]=this.offsetX-20;
					hitbox[1]=this.offsetY-20;
					hitbox[2]=50;
					hitbox[3]=43;
					break;
				case 2:
					hitbox[0]=this.offsetX-20;
					hitbox[1]=this.offsetY-20;
					hitbox[2]=30;
					hitbox[3]=63;
					break;
				case 3:
					hitbox[0]=this.offsetX-20;
					hitbox[1]=this.offsetY;
					hitbox[2]=50;
					hitbox[3]=43;
					break;
				case 4:
					hitbox[0]=this.offsetX;
					hitbox[1]=this.offsetY-20;
					hitbox[2]=30;
					hitbox[3]=63;
					break;				
			}
		}
		else if(which==2){
			// Skill 2 ignores direction: x runs from offsetX-20 to offsetX+30 and y from
			// offsetY-20 to offsetY+43. That is the 10 by 23 body box of getDefaultHitbox grown by
			// 20 pixels on every side.
			hitbox[0]=this.offsetX-20;
			hitbox[1]=this.offsetY-20;
			hitbox[2]=50;
			hitbox[3]=63;
		}
		
		return hitbox;
	}
		
	/**
	 * Same {x, y, width, height} layout for a normal attack; directions 1 and 2 reach 20 pixels
	 * back from the offsets.
	 */
	private int[] getAttackHitbox(){
		int[] hitbox=new int[4];
		
		switch(this.heroDirection){
			case 1:
				hitbox[0]=this.offsetX;
				hitbox[1]=this.offsetY-20;
				hitbox[2]=10;
				hitbox[3]=43;
				break;
			case 2:
				hitbox[0]=this.offsetX-20;
				hitbox[1]=this.offsetY;
				hitbox[2]=30;
				hitbox[3]=23;
				break;
			case 3:
				hitbox[0]=this.offsetX;
				hitbox[1]=this.offsetY;
				hitbox[2]=10;
				hitbox[3]=43;
				break;
			case 4:
				hitbox[0]=this.offsetX;
				hitbox[1]=this.offsetY;
				hitbox[2]=30;
				hitbox[3]=23;
				break;
		}
		
		return hitbox;
	}
	
	/**
	 * The body box, 10 wide and 23 tall, the same size translate tests against scene markers.
	 */
	public final int[] getDefaultHitbox(){
		int hitbox[]=new int[4];
		
		hitbox[0]=this.offsetX;
		hitbox[1]=this.offsetY;
		hitbox[2]=10;
		hitbox[3]=23;
		
		return hitbox;
	}
		
	/**
	 * Defence is subtracted flat. A negative result becomes 1, but an exact zero stays 0: with defense
	 * 12, a hit of 10 deals 1 and a hit of 12 deals 0.
	 */
	public final void takeDamage(int amount){
		int drop=amount-this.defense;
		if(drop<0)drop=1;
		
		this.damageShown=drop;
		// A hit while the number is still floating updates its value but keeps its position and
		// frame count.
		if(!this.hurtShown){
			this.hurtShown=true;
			this.hurtY=this.offsetY;
			this.hurtFrame=0;
		}
			
		this.hp-=drop;
		// Only hp below zero triggers defeat; exactly 0 leaves state unchanged.
		if(this.hp<0)
			this.state=3;
	}
	
	/**
	 * Rolls into the first empty slot (kind -1). Returns false and shows nothing when all 17 slots
	 * are taken.
	 */
	public final boolean addItem(int level){
		boolean added=false;
		
		for(int i=0;i<17;i++){
			if(Hero.inventory[i].kind==-1){
				Hero.inventory[i].roll(level);
				Game.showMessage("获得"+Hero.inventory[i].name);
				added=true;
				break;
			}
		}
			
		return added;
	}
	
	public final void render(Graphics g,ActorData data,Image image,int x,int y){
		super.render(g,data,image,x,y);	
		
		// The number is drawn in screen space by subtracting the scroll. It moves one pixel down
		// per call and is shown for six calls, frames 0 to 5.
		if(this.hurtShown){
			Game.drawNumber(g,this.damageShown,this.offsetX-5-MapScreen.scrollX,this.hurtY-MapScreen.scrollY);
			this.hurtY++;
			this.hurtFrame++;
			if(this.hurtFrame>5){
				this.hurtY=this.offsetY;
				this.hurtShown=false;
			}
		}	
	}	
		
	public final void startEffect(int type){
		// Type 0 uses a potion to restore hp and type 1 an elixir to restore energy; other types
		// do nothing.
		switch(type){
			case 0:
				// Potions are gated by potionReady and elixirs by elixirReady. Each use takes one
				// item before the first tick.
				if(this.potionCount<=0)return;
				
				if(this.potionReady){
					// A fresh Timer for each use; the task holds it so it can cancel its own
					// thread when done.
					this.effectTimer=new Timer();
					this.effectTask=new EffectTask(this.effectTimer,0);

					this.setPotionReady(false);
					this.effectActive=true;
									
					this.effectType=0;
					this.savedValue=this.hp;
					this.potionCount--;
					// The first tick runs at once, then one per second.
					this.effectTimer.schedule(this.effectTask,0,1000);
				}
				break;
			case 1:
				if(this.elixirCount<=0)return;
				
				if(this.elixirReady){
					this.effectTimer=new Timer();
					this.effectTask=new EffectTask(this.effectTimer,1);

					this.setElixirReady(false);
					this.effectActive=true;
									
					this.effectType=1;
					this.savedValue=this.energy;
					this.elixirCount--;
					this.effectTimer.schedule(this.effectTask,0,1000);
				}
				break;
		}
	}
	
	/**
	 * A potion (type 0) or elixir (type 1) refill, run every second by its own timer.
	 */
	private final class EffectTask extends TimerTask{
		
		private final Hero owner=Hero.this;
		// Each task keeps its own timer, item kind and tick count, so a potion
		// and an elixir can run side by side.
		private final Timer timer;
		private final int type;
		private byte tick;
		
		EffectTask(Timer timer,int type){
			this.timer=timer;
			this.type=type;
		}
		
		public final void run(){
			this.tick++;
			
			// The branch follows the kind of item that started this task.
			switch(this.type){
				case 0:
					// Each tick adds maxHp/10 with integer division: maxHp 55 gives 55/2 = 27,
					// then 27/5 = 5. Five ticks restore at most about half of maxHp.
					this.owner.hp+=this.owner.maxHp/2/5;
					
					// Reaching the maximum ends the effect early and clamps hp to maxHp. Ending
					// sets both ready flags, so finishing either kind also reopens the other.
					if(this.owner.hp>=this.owner.maxHp){
						this.owner.setPotionReady(true);
						this.owner.setElixirReady(true);
						this.owner.effectActive=false;

						this.owner.hp=this.owner.maxHp;
						
						this.timer.cancel();
					}
					break;
				case 1:
					// Same for energy, using maxEnergy/2/5 per tick.
					this.owner.energy+=this.owner.maxEnergy/2/5;
					
					if(this.owner.energy>=this.owner.maxEnergy){
						this.owner.setPotionReady(true);
						this.owner.setElixirReady(true);
						this.owner.effectActive=false;

						this.owner.energy=this.owner.maxEnergy;

						this.timer.cancel();
					}
					break;
				default:
					break;
			}
		
			// The task's own count ends the effect after the fifth run even if
			// the value is not yet full; cancelling the timer ends its thread.
			if(this.tick>=5){
				this.owner.setPotionReady(true);
				this.owner.setElixirReady(true);
				this.owner.effectActive=false;										
				
				this.timer.cancel();
			}
		}
		
	}
	
	public final void translate(int x,int y){
		super.translate(x,y);
		// Moves first, then sets facing from the sign of x before y, so a diagonal move faces left
		// or right.
		if(x<0)this.facing=2;
		else if(x>0)this.facing=4;
		else if(y<0)this.facing=1;
		else if(y>0)this.facing=3;
		
		// markerPositions holds x,y tile pairs of 20 pixels. markerDestinations at the same index
		// gives the destination tile, and markerIds[i/2] gives the scene to load.
		for(int i=0;i<MapScreen.markerPositions.length;i+=2){
			byte mx=MapScreen.markerPositions[i];
			byte my=MapScreen.markerPositions[i+1];
			
			// Tests the hero's 10 by 23 box against each 20 by 20 marker tile. Example: marker
			// tile (3,4) covers x 60 to 79 and y 80 to 99. Destination tile (5,2) moves the hero
			// to (100,40) and the view to (36,-24).
			if(MapScreen.rectsOverlap(this.offsetX,this.offsetY,10,23,mx*20,my*20,20,20)){
				this.offsetX=MapScreen.markerDestinations[i]*20;
				this.offsetY=MapScreen.markerDestinations[i+1]*20;
				
				// The view is placed 64 pixels up and left of the hero.
				MapScreen.scrollX=this.offsetX-64;
				MapScreen.scrollY=this.offsetY-64;
				
				// The loop goes on after a jump, testing later markers against the new position.
				Game.mapScreen.loadScene(MapScreen.markerIds[i/2],false);
			}
		}
	}
	
	public final void setPotionReady(boolean flag){
		this.potionReady=flag;
	}
	
	public final void setElixirReady(boolean flag){
		this.elixirReady=flag;
	}
	
	public final boolean buyItem(int which,int amount){
		// which 0 buys potions at 100 each and which 1 elixirs at 500 each, with counts capped at
		// 99. The count is added first and rolled back if it passes 99: 95 plus 10 gives 105, so
		// it returns to 95 and the call returns false. Money is subtracted without being compared
		// to the price. Any other which returns true with no change.
		switch(which){
			case 0:
				this.potionCount+=amount;
				if(this.potionCount>99){
					this.potionCount-=amount;
					return false;
				}
				
				Game.showMessage("谢谢光临");
				this.money-=amount*100;
				break;
			case 1:
				this.elixirCount+=amount;
				if(this.elixirCount>99){
					this.elixirCount-=amount;
					return false;
				}
				
				Game.showMessage("谢谢光临");
				this.money-=amount*500;
				break;
		}
		
		return true;
	}
}
