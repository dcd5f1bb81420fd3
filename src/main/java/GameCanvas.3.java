import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

	/* ==========================================
		*
	   *  fields
		*
		========================================== */

	/**
	 * 默认字体
	 */
	Font defaultFont = Font.getDefaultFont();
	int fontHeight = defaultFont.getHeight();

	private static final String[] pointNames = new String[]{"局点", "盘点", "赛点"};
	private static final String[] playerNames = new String[]{"ERIC", "GUMP", "MATIN", "JOHN",
		"JAMES", "YOUNG", "NICK", "ANDY", "DENNY", "JACKSON", "HENRY", "HANS"};

	private static final String[] regionNames = new String[]{"亚洲", "美洲", "欧洲", "澳洲"};

	GameEngine recordStore;

	ResourceManager resourceLoader;

	private GameUi layout;
	private static final int initialDelay = 2900;
	public static final byte MODE_FINAL = 4;

	private static final byte STATE_SERVE_WAIT = 29;
	private static final byte STATE_HINT = 48;

	private static final byte STATE_NAME_INPUT = 53;

	private static final int MAX_SET = 9;
	/**
	 * These tables run parallel to playerNames and must keep its 12 entries; cursorIndex and
	 * currentIndex index them.
	 */
	private int[] ageValues = new int[]{21, 18, 23, 19, 24, 22, 20, 19, 18, 23, 21, 23};
	private int[] levelWidths = new int[]{54, 56, 59, 60, 62, 65, 66, 68, 71, 72, 74, 77};
	private int[] levelHeights = new int[]{65, 67, 70, 72, 74, 77, 79, 81, 84, 86, 88, 91};
	private int[] levelDepths = new int[]{52, 53, 55, 56, 57, 59, 60, 61, 63, 64, 65, 67};
	private int[] costValues = new int[]{1500, 3000, 4500, 6000};
	private static  long frameDelay = 30L;

	private static final int COURT_LIMIT = 8800;
	private static final int MAX_Y = 9500;


	private static final byte STATE_SCORE = 5;

	private static final byte DIR_LEFT = 0;
	private static final byte DIR_RIGHT = 1;
	private static final int SIDE_NONE = 2;
	private static final int MAX_STREAK = 6;
	private Image ballIcon;

	private int screenWidth;
	private int screenHeight;
	private int offsetX;
	private int offsetY;
	private boolean ballInPlay;
	private boolean cpuDone;
	private boolean bonusPending;
	private boolean isAiMode;

	private byte aiMode;

	private int ballPosX;

	private int ballPosY;
	/**
	 * X 轴的速度
	 */
	private int ballVelX;
	/**
	 * Y 轴的速度
	 */
	private int ballVelY;

	private int opponentPosX;

	private int opponentPosY;

	private int pressTicks;
	private int missCount;

	private boolean isLongBall;

	private boolean hasSpin;

	private byte animStep2;

	private byte opponentSeed;

	private byte leftState;

	private byte currentSet;
	private byte shotSide;

	private byte playerErrors;

	private byte currentIndex;

	private int chosenSpeed;

	private int chosenPower;

	private int chosenTech;
	/**
	 * 速度(移动/跑动)
	 */
	private int moveStep;

	private int frame;

	private int baseAngle;

	private int animFrame;

	private boolean blinkFlag;

	private boolean iconFlag;

	private byte actionCode;
	private byte actionsLeft;

	private byte cpuMove;

	private byte opponentStreak;

	private byte musicFlag;

	private byte leftCount;

	private byte cursorSlot;

	private int timeLeft;

	private int rankPos;

	private int racketPos;

	private boolean firstRun = true;

	private boolean finished = false;
	private boolean hintShown = false;

	private boolean cpuTurn;

	private boolean autoFlag;

	private boolean flagThree;

	private boolean isKeyLocked;

	private boolean isOverlayShown;

	private boolean busyFlag;

	private byte menuState = 0;

	private byte gameCount = 0;

	private byte hitState;

	private byte cpuFlagType;

	private byte moveIndex = 0;
	private byte leftGames = 0;

	private byte cursorIndex = 0;

	private byte currentScreen;

	/**
	 *	游戏状态
	 */
	private byte gameState;
	private byte pointIndex;

	private byte activeState;

	private byte cpuCounter = 0;

	/**
	 * Games per set for each side, indexed by moveIndex, with room for three sets.
	 */
	private byte[] countBytes = new byte[3];
	private byte[] opponentSetScores = new byte[3];

	private byte[] nameBuffer = new byte[8];

	private short rallyHits;

	private int animFrame2;

	private int bonusPoints;

	private int frameCount;

	private int bestDistance;

	private int bestIndex;

	private int menuSelection;

	private int hintIndex;

	private int keyDirection;

	private final int[] levelOffsets = new int[]{0, 15, 30, 40, 40, 40};

	/* ==========================================
	 *
	 *   game logic
	 *
	 ========================================== */

	private void checkServe() {
		if (this.aiMode == 4 || this.pressTicks < 8) {
		}
	}

	/**
	 *	动画状态管理
	 */
	void stepAnimation() {
		// Steps 20 to 24 are the near swing and 30 to 42 the reaching swing. Each step shows a
		// pose chosen by shotSide.
		switch (this.animStep2) {
			case 0:
				setPose(9 + animFrame2 % 2);
				baseAngle -= this.moveStep;
				// Horizontal position (baseAngle) is clamped to 500..17100 and vertical position
				// (animFrame) to 2600..9500.
				if (baseAngle < 500) {
					baseAngle = 500;
				}
				break;
			case 1:
				baseAngle += this.moveStep;
				setPose(7 + animFrame2 % 2);
				if (baseAngle > 17100) {
					baseAngle = 17100;
				}
				break;
			case 2:
				setPose(13 + animFrame2 % 2);
				animFrame -= this.moveStep;
				if (animFrame < 2600) {
					animFrame = 2600;
				}
				break;
			case 3:
				setPose(11 + animFrame2 % 2);
				animFrame += this.moveStep;
				if (animFrame > 9500) {
					animFrame = 9500;
				}
				break;
			case 5:
				setPose(0 + this.shotSide);
				break;
			case 20:
				if (this.shotSide == 0) {
					setPose(15);
				} else {
					setPose(18);
				}
				this.animStep2++;
				break;
			case 21:
				settleShot();
				// A long ball skips autoFlag here, but case 22 sets it anyway on the next step.
				if (!this.isLongBall) {
					this.autoFlag = true;
				}
				if (this.shotSide == 0) {
					setPose(15);
				} else {
					setPose(18);
				}
				this.animStep2++;
				break;
			case 22:
				this.autoFlag = true;
				if (this.shotSide == 0) {
					setPose(16);
				} else {
					setPose(19);
				}
				this.animStep2++;
				break;
			case 23:
				if (this.aiMode == 4) {
					this.bonusPending = true;
				}
				if (this.shotSide == 0) {
					setPose(17);
				} else {
					setPose(20);
				}
				this.animStep2++;
				break;
			case 24:
				//改变动作
				changeAnim((byte) 5);
				break;
			case 12:
				setPose(6);
				changeAnim((byte) 5);
				break;
			case 30:
				//改变动作
				changeAnim((byte) 31);
				if (this.shotSide == 1) {
					baseAngle += this.moveStep;
				} else {
					baseAngle -= this.moveStep;
				}
				break;
			case 31:
				// In the reaching swing, long balls skip both autoFlag and settleShot.
				if (this.isLongBall) {
				} else {
					this.autoFlag = true;
					settleShot();
				}
				if (this.shotSide == 1) {
					setPose(21);
					baseAngle += this.moveStep;
				} else {
					setPose(24);
					baseAngle -= this.moveStep;
				}
				//改变动作
				changeAnim((byte) 32);
				break;
			case 32:
				if (shotSide == 1) {
					baseAngle += moveStep;
				} else {
					baseAngle -= moveStep;
				}
			// Case 32 has no break and falls into 33. On that frame baseAngle moves twice by
			// moveStep and the pose of step 33 is shown.
			case 33:
				if (shotSide == 1) {
					setPose(22);
					baseAngle += moveStep;
				} else {
					setPose(25);
					baseAngle -= moveStep;
				}
				animStep2++;
				break;
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			// Steps 34 through 42 each hold pose 23 for one frame. After the ninth frame the step
			// passes 42 and the animation returns to 5.
			case 42:
				//稳定pose
				setPose(23);
				animStep2++;
				if (animStep2 > 42) {
					changeAnim((byte) 5);
				}
				break;
		}
	}

	private void checkBallApproach() {
		int delta = ballPosY + ballVelY - animFrame;
		// Reacts only to a ball moving toward the player (ballVelY of 0 or less) whose next y lies
		// 1 to 1399 beyond animFrame. The sideways distance picks the response: up to 1000 starts
		// the near swing, up to 1800 the reaching swing, up to 2900 the reaching swing as a long
		// ball. Anything farther only marks a long ball, with no swing.
		if (delta > 0 && delta < 1400 && ballVelY <= 0) {
			int target = ballPosX + ballVelX;
			int dist = abs(target - baseAngle);
			// A target exactly at baseAngle counts as DIR_LEFT.
			if (target - baseAngle > 0) {
				this.shotSide = DIR_RIGHT;
			} else {
				this.shotSide = DIR_LEFT;
			}
			if (dist <= 1000) {
				changeAnim((byte) 20);
				this.isLongBall = false;
			} else if (dist <= 1800) {
				changeAnim((byte) 30);
				this.isLongBall = false;
			} else if (dist <= 2900) {
				this.isLongBall = true;
				changeAnim((byte) 30);
			} else {
				this.isLongBall = true;
			}
		}
	}

	private void chooseShotDirection() {
		// Opponent coordinates are scaled by 100 into the units of baseAngle and animFrame, plus
		// three frames of ball velocity. Example: opponentPosX 50, ballVelX 100 and baseAngle 4000
		// give 5000 + 300 - 4000 = 1300, so action 1 raises baseAngle.
		int target = opponentPosX * 100 + ballVelX * 3 - baseAngle;
		if (abs(target) < 1000) {
			int diff = opponentPosY * 100 + ballVelY * 3 - animFrame;
			if (diff > 1400) {
				changeAnim((byte) 3);
			} else if (diff < -1400) {
				changeAnim((byte) 2);
			} else {
				changeAnim((byte) 5);
			}
		} else if (target > 1000) {
			changeAnim((byte) 1);
		} else if (target < 1000) {
			changeAnim((byte) 0);
		}
	}

	void toggleSide() {
		if (this.cpuFlagType == 0) {
			this.cpuFlagType = 1;
		} else {
			this.cpuFlagType = 0;
		}
		this.flagThree = !this.flagThree;
	}

	private void beginServe() {
		setState2((byte) 2);
	}

	private void dispatchMenuAction() {
		switch (this.menuSelection) {
			case 0:
				setState2((byte) 3);
				break;
			case 1:
				setState2((byte) 4);
				break;
			case 2:
				setState2((byte) 5);
				break;
			case 3:
				setState2((byte) 6);
				break;
			case 4:
				setState2((byte) 7);
				break;
			case 5:
				this.recordStore.exit();
		}
	}

	private void drawMenuLabel(Graphics graphics) {
		if (this.racketPos < COURT_LIMIT) {
			// Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM, so the label moves to the left
			// corner once racketPos reaches COURT_LIMIT.
			graphics.drawString("＃菜单", offsetX + screenWidth - 1, offsetY + screenHeight - 1, 40);
		} else {
			graphics.drawString("＃菜单", offsetX + 1, offsetY + screenHeight - 1, 36);
		}
	}

	private void drawNameBuffer(Graphics g, int x, int y) {
		for (int idx = 0; idx < this.nameBuffer.length; idx++) {
			if (this.nameBuffer[idx] > 0) {
				this.layout.drawNameChar(g, this.nameBuffer[idx], x + (idx * 7), y, false);
			}
		}
	}

	private int getLevelOffset(int level) {
		// levelOffsets has six entries, so level must be 0..5.
		return this.levelOffsets[level];
	}

	private void setupRound() {
		// cursorIndex % 3 selects the match format: one set to 2 games, or three sets to 4 or to 6
		// games. Longer formats draw a larger bonus range.
		switch (this.cursorIndex % 3) {
			case 0:
				this.leftGames = 1;
				this.gameCount = 2;
				this.bonusPoints = randomInRange(2, 5);
				break;
			case 1:
				this.leftGames = 3;
				this.gameCount = 4;
				this.bonusPoints = randomInRange(11, 14);
				break;
			case 2:
				this.leftGames = 3;
				this.gameCount = 6;
				this.bonusPoints = randomInRange(19, 23);
				break;
		}
		// Base stats come from the tables at currentIndex. A third of bonusPoints goes to each
		// stat; the remaining 0 to 2 points are handed out by two randomInRange draws, and
		// whatever is left goes to tech. Example: currentIndex 0 with bonus 14 starts from 58, 69
		// and 56, before the 2 leftover points are shared out.
		this.chosenSpeed = this.levelWidths[this.currentIndex];
		this.chosenPower = this.levelHeights[this.currentIndex];
		this.chosenTech = this.levelDepths[this.currentIndex];
		this.chosenSpeed += this.bonusPoints / 3;
		this.chosenPower += this.bonusPoints / 3;
		this.chosenTech += this.bonusPoints / 3;
		this.bonusPoints -= (this.bonusPoints / 3) * 3;
		if (this.bonusPoints > 0) {
			int part = randomInRange(0, this.bonusPoints);
			this.bonusPoints -= part;

			this.chosenSpeed += part;
		}
		if (this.bonusPoints > 0) {
			int part = randomInRange(0, this.bonusPoints);
			this.bonusPoints -= part;

			this.chosenPower += part;
		}
		if (this.bonusPoints > 0) this.chosenTech += this.bonusPoints;

		if (this.chosenSpeed > 100) this.chosenSpeed = 100;
		if (this.chosenPower > 100) this.chosenPower = 100;
		if (this.chosenTech > 100) this.chosenTech = 100;
	}

	private void setState(byte screen) {
		this.currentScreen = screen;
	}

	private void handleKeyInput(int key) {
		if (isUpKey(key)) {
			this.keyDirection = 4;
			// actionsLeft counts a run of presses in one direction, rising by 2 while below
			// MAX_STREAK. A different direction resets it to 0 and starts the new action. Up while
			// action 1 runs gives 51, and down while action 0 runs gives 50; confirm gives the
			// same pair.
			if (this.actionsLeft > 0) {
				if (this.actionCode == 1) {
					setAction((byte) 51);
				} else if (this.actionCode != 0) {
					this.actionsLeft = 0;
					setAction((byte) 0);
				} else if (this.actionsLeft < MAX_STREAK) {
					this.actionsLeft += 2;
				}
			} else {
				this.actionsLeft = (byte) (this.actionsLeft + 2);
				setAction((byte) 0);
			}
			setCursor((byte) 0);
			return;
		}
		if (isDownKey(key)) {
			this.keyDirection = 4;
			if (this.actionsLeft > 0) {
				if (this.actionCode == 0) {
					setAction((byte) 50);
				} else if (this.actionCode != 1) {
					this.actionsLeft = 0;
					setAction((byte) 1);
				} else if (this.actionsLeft < MAX_STREAK) {
					this.actionsLeft += 2;
				}
			} else {
				setAction((byte) 1);
				this.actionsLeft += 2;
			}
			setCursor((byte) 1);
			return;
		}
		if (isLeftKey(key)) {
			this.keyDirection = 4;
			if (this.actionsLeft > 0) {
				if (this.actionCode != 2) {
					this.actionsLeft = 0;
					setAction((byte) 2);
				} else if (this.actionsLeft < MAX_STREAK) {
					this.actionsLeft += 2;
				}
			} else {
				setAction((byte) 2);
				this.actionsLeft += 2;
			}
			setCursor((byte) 4);
			return;
		}
		if (isRightKey(key)) {
			this.keyDirection = -1;
			if (this.actionsLeft > 0) {
				if (this.actionCode != 3) {
					this.actionsLeft = 0;
					setAction((byte) 3);
				} else if (this.actionsLeft < MAX_STREAK) {
					this.actionsLeft += 2;
				}
			} else {
				setAction((byte) 3);
				this.actionsLeft += 2;
			}
			setCursor((byte) 4);
			return;
		}
		if (isConfirmKey(key)) {
			this.keyDirection = 4;
			if (this.actionsLeft > 0) {
				if (this.actionCode == 0) {
					setAction((byte) 50);
				} else if (this.actionCode == 1) {
					setAction((byte) 51);
				}
			} else {
				setAction((byte) 5);
			}
			setCursor((byte) 4);
			return;
		}
		if (key == 49) {
			this.hintShown = true;
			this.keyDirection = 4;
			setCursor((byte) 0);
			return;
		}
		if (key == 51) {
			this.hintShown = true;
			this.keyDirection = 4;
			setCursor((byte) 1);
			return;
		}
	}

	void resetRound() {
		this.moveIndex = 0;
		this.menuState = 0;
		this.cpuTurn = false;
		this.cpuFlagType = 1;
		this.opponentSeed = 0;
		this.playerErrors = 0;
		this.hasSpin = false;
		this.currentSet = 1;
		this.leftState = 0;
		this.cpuMove = 0;
		this.leftCount = 0;
		this.blinkFlag = false;
		this.musicFlag = 1;
		this.opponentStreak = 0;
		for (int i = 0; i < this.countBytes.length; ++i) {
			this.countBytes[i] = 0;
			this.opponentSetScores[i] = 0;
		}

	}

	void undoLastMove() {
		// Takes the game back from whichever side leads in the current set; on a tie the
		// opponentSetScores side loses it.
		if (this.countBytes[this.menuState] > this.opponentSetScores[this.menuState]) {
			--this.countBytes[this.menuState];
		} else {
			--this.opponentSetScores[this.menuState];
		}
		--this.moveIndex;
		this.menuState = (byte) (gameCount - 1);
		this.cpuTurn = false;
		this.opponentSeed = 0;
		this.playerErrors = 0;
		this.hasSpin = false;
		this.leftState = 0;
		this.cpuMove = 0;
		this.leftCount = 0;
		this.blinkFlag = false;
		this.opponentStreak = 0;
	}

	/**
	 * 确定键
	 * 键码 53 或 20
	 */
	private boolean isConfirmKey(int key) {
		return key == 53 || key == 20;
	}

	/**
	 * 键码 52 或 2
	 */
	private boolean isUpKey(int key) {
		return key == 52 || key == 2;
	}
	/**
	 * 键码 54 或 5
	 */
	private boolean isDownKey(int key) {
		return key == 54 || key == 5;
	}

	/**
	 * 键码 50 或 1
	 */
	private boolean isLeftKey(int key) {
		return key == 50 || key == 1;
	}

	/**
	 * 键码 56 或 6
	 */
	private boolean isRightKey(int key) {
		return key == 56 || key == 6;
	}

	private boolean isSelectKey(int key) {
		return key == 48 || key == 22;
	}

	private void updateFrame() {
		if (this.ballInPlay == true) {
			// The serve is judged exactly at frame 18 of a rally with no hits. With cpuFlagType 0,
			// the first failure raises leftState and restarts through state 42, and the second
			// gives the point to cpuCounter 1. Otherwise isFavored decides.
			if (this.frameCount == 18) {
				if (this.rallyHits == 0) {
					if (this.cpuFlagType == 0) {
						if (this.leftState == 1) {
							this.cpuCounter = 1;
						} else {
							++this.leftState;
							setState2((byte) 42);
						}
					} else if (isFavored() == true) {
						this.cpuCounter = 0;
					} else {
						++this.opponentStreak;
						setState2((byte) 42);
					}
				} else if (this.hitState == 0) {
					this.cpuCounter = 1;
				} else {
					this.cpuCounter = 0;
				}
			}
			++this.frameCount;
		} else if (this.missCount > 0) {
			updateGameOver();
		}
		if (this.cpuCounter != 2) {
			resolveRally();
		}
	}

	private void resolveRally() {
		if (this.cpuCounter == 0) {
			++this.opponentSeed;
			if (this.aiMode != 4) ++this.playerErrors;
		} else {
			++this.cpuMove;
			if (this.aiMode != 4) ++this.leftCount;
		}

		int diff;
		// In tie-break mode a game needs more than six points and a two-point lead. Every point
		// that does not settle it flips cpuFlagType and calls toggleFlag.
		if (this.cpuTurn) {
			if (this.opponentSeed > 6 && this.opponentSeed - this.cpuMove > 1) {
				this.bestDistance = 4;
				++this.countBytes[this.moveIndex];
				resetCounters();
			} else if (this.cpuMove > 6 && this.cpuMove - this.opponentSeed > 1) {
				this.bestDistance = 4;
				++this.opponentSetScores[this.moveIndex];
				resetCounters();
			} else {
				if (this.cpuFlagType == 0) {
					this.cpuFlagType = 1;
				} else {
					this.cpuFlagType = 0;
				}

				toggleFlag();
			}
		} else if (this.opponentSeed > 3 && this.opponentSeed - this.cpuMove > 1) {
			++this.countBytes[this.moveIndex];
			this.bestDistance = 4;
			resetCounters();
		} else if (this.cpuMove > 3 && this.cpuMove - this.opponentSeed > 1) {
			++this.opponentSetScores[this.moveIndex];
			this.bestDistance = 4;
			resetCounters();
		} else if (this.opponentSeed == this.cpuMove && this.opponentSeed > 3) {
			this.bestDistance = 11;
			this.cpuMove = 3;
			this.opponentSeed = 3;
		}

		// When both sides reach gameCount - 1 games, cpuTurn switches the set into tie-break mode.
		// Otherwise a set ends one game past gameCount - 1 with a two-game lead, or with a
		// one-game lead once tie-break mode is on. With gameCount 6, 6-4 ends the set and 6-5 does
		// not; 5-5 starts the tie-break, and a following 6-5 ends it.
		if (this.countBytes[this.moveIndex] == this.opponentSetScores[this.moveIndex] && this.countBytes[this.moveIndex] == this.gameCount - 1) {
			this.cpuTurn = true;
			this.animFrame2 = 0;
		} else if (this.countBytes[this.moveIndex] > this.gameCount - 1) {
			diff = this.countBytes[this.moveIndex] - this.opponentSetScores[this.moveIndex];
			if (diff > 1 || diff == 1 && this.cpuTurn) {
				advanceSet();
			}
		} else if (this.opponentSetScores[this.moveIndex] > this.gameCount - 1) {
			diff = this.opponentSetScores[this.moveIndex] - this.countBytes[this.moveIndex];
			if (diff > 1 || diff == 1 && this.cpuTurn) {
				advanceSet();
			}
		}

		// cpuCounter 2 means no point is pending. Resetting it here keeps updateFrame from scoring
		// the same point again on the next frame.
		this.cpuCounter = 2;
		this.ballInPlay = false;
		this.leftState = 0;
		this.opponentStreak = 0;
		// State 46 is chosen only while bestDistance is -1. Any value set above, or left over from
		// before, gives state 45.
		if (this.bestDistance == -1) {
			this.setState2((byte) 46);
		} else {
			this.setState2((byte) 45);
		}

	}

	/**
	 * 前进到下一局
	 */
	private void advanceSet() {
		++this.moveIndex;
		this.menuState = 0;
		this.cpuTurn = false;
		// The match result is checked only once more than half of leftGames sets are played: after
		// the second set with leftGames 3, after the first with leftGames 1. A drawn set counts
		// toward no.
		if (this.moveIndex > this.leftGames / 2) {
			int yes = 0;
			int no = 0;
			for (int i = 0; i < this.moveIndex; ++i) {
				if (this.opponentSetScores[i] > this.countBytes[i]) {
					++yes;
				} else {
					++no;
				}
			}
			// bestDistance becomes 2 when the opponentSetScores side wins the majority of sets and
			// 3 when the countBytes side does. Screen 46 in keyPressed2 turns these into states 51
			// and 50.
			if (yes > this.leftGames / 2) {
				this.bestDistance = 2;
			} else if (no > this.leftGames / 2) {
				this.bestDistance = 3;
			}
		}
	}

	private void resetCounters() {
		this.opponentSeed = 0;
		this.cpuMove = 0;
		++this.menuState;
	}

	private void updateGameOver() {
		if (this.cpuDone) {
			this.bestIndex = 9;
		}
		// The point ends when ball y leaves 2500..20000 or after more than three misses. cpuDone
		// and hitState pick the winner in cpuCounter and set bestDistance to 12 or 13.
		if (this.ballPosY < 2500 || this.ballPosY > 20000 || this.missCount > 3) {
			if (this.cpuDone) {
				if (this.hitState == 0) {
					this.cpuCounter = 1;
					this.bestDistance = 13;
				} else {
					this.cpuCounter = 0;
					this.bestDistance = 12;
				}
			} else if (this.hitState == 0) {
				this.cpuCounter = 0;
				if (this.isAiMode) {
					this.bestIndex = 10;
					this.bestDistance = 12;
				} else {
					this.bestDistance = 12;
				}
			} else {
				this.cpuCounter = 1;
				if (this.isAiMode) {
					this.bestIndex = 10;
					this.bestDistance = 13;
				} else {
					this.bestDistance = 13;
				}
			}
		}
	}

	/**
	 * 游戏按键事件
	 */
	protected void keyPressed2(int key) {
		switch (this.currentScreen) {
			case 1:
				handleMainMenuKey(key);
				break;
			case 5:
				handleTrainKey(key);
				break;
			case 6:
				handleSelectKey(key);
				break;
			case 39:
				handleMenuKey(key);
				break;
			case 42:
				// Keys pressed during the first two frames of screen 42 are ignored.
				if (this.animFrame2 < 2) {
					return;
				}
				this.isKeyLocked = false;
				handleGameKey(key);
				break;
			case 46:
				if (isConfirmKey(key)) {
					closeStore();
					if (bestDistance != 4 && bestDistance != 14) {
						if (bestDistance == 2) {
							setState2((byte) 51);
						} else if (bestDistance == 3) {
							setState2((byte) 50);
						}
					}
				}
				break;
			case 43:
				// Key 35 is the # key, matching the "＃菜单" label. It saves the current screen in
				// activeState and opens screen 39.
				if (key == 35 || key == ResourceManager.BASE_SPEED) {
					this.activeState = this.currentScreen;
					setState2((byte) 39);
				} else if (isPlaying()) {
					handleKeyInput(key);
					setActive(true);
				}
				break;
			case 48:
				this.isKeyLocked = false;
				handleServeInput(key);
				break;
			case 49:
				this.isKeyLocked = false;
				handleHintInput(key);
				break;
			case 7:
				if (isSelectKey(key)) {
					setState2((byte) 1);
				}
				break;
			case 53:
				if (isConfirmKey(key)) {
					this.opponentSeed = 0;
					this.cpuMove = 0;
					for (int i = 0; i < this.countBytes.length; ++i) {
						this.countBytes[i] = 0;
						this.opponentSetScores[i] = 0;
					}

					setState2((byte) 1);
				}
				break;
			case 29:
				adjustStat(key);
				break;
			case 51:
				// cursorIndex runs 0..11 over the 12-entry stat tables. After the last entry,
				// screen 52 follows instead of another opponent.
				if (this.cursorIndex >= 11) {
					setState2((byte) 52);
				} else {
					++this.cursorIndex;
					this.currentIndex = this.cursorIndex;
					this.chosenSpeed = this.levelWidths[this.currentIndex];
					this.chosenPower = this.levelHeights[this.currentIndex];
					this.chosenTech = this.levelDepths[this.currentIndex];
					this.pointIndex = 0;
					this.bonusPoints = 0;
					setState2((byte) 49);
				}
				break;
			case 52:
				setState2((byte) 1);
				break;
			case 50:
				setState2((byte) 53);
				break;
			case 26:
				if (isConfirmKey(key)) {
					if (this.cursorIndex % 3 == 0) {
						setState2((byte) 27);
					} else {
						setState2((byte) 28);
					}
				}
				break;
			case 27:
				if (!isDownKey(key) && !isConfirmKey(key) && key != 35) {
					if (isLeftKey(key)) {
						this.animFrame2 += 10;
					} else if (isRightKey(key)) {
						this.animFrame2 -= 10;
					}
				} else {
					setState2((byte) 28);
				}
				break;
			case 28:
				if (isConfirmKey(key)) {
					setState2((byte) 40);
				}
				break;
			case 21:
				byte[] tempName;
				// Copies the chosen name into the 8-byte buffer and zero-fills the rest;
				// drawNameBuffer skips those zeros. Names longer than 8 bytes are cut off.
				if (isConfirmKey(key) || isDownKey(key)) {
					tempName = playerNames[this.cursorSlot].getBytes();
					for (int i = 0; i < this.nameBuffer.length; ++i) {
						if (i < tempName.length) {
							this.nameBuffer[i] = tempName[i];
						} else {
							this.nameBuffer[i] = 0;
						}
					}
					if (this.cursorIndex % 3 == 0) {
						this.pointIndex = 0;
						this.bonusPoints = 0;
						setState2((byte) 48);
					} else {
						setState2((byte) 26);
					}
				} else if (isSelectKey(key)) {
					setState2((byte) 20);
				}
				break;
			case 20:
				if (isConfirmKey(key)) {
					setState2((byte) 21);
				} else if (isUpKey(key)) {
					--this.cursorSlot;
				} else if (isDownKey(key)) {
					++this.cursorSlot;
				} else if (isLeftKey(key)) {
					this.cursorSlot -= 3;
				} else if (isRightKey(key)) {
					this.cursorSlot += 3;
				} else if (isSelectKey(key)) {
					setState2((byte) 1);
				}
				// Wraps across the 12 playerNames. A jump of 3 wraps to the far end rather than
				// modulo 12: slot 1 moved left becomes 11.
				if (this.cursorSlot < 0) {
					this.cursorSlot = 11;
				} else if (this.cursorSlot > 11) {
					this.cursorSlot = 0;
				}
				break;
		}
	}

	private void handleHintInput(int key) {
		if (key != 35 && key != ResourceManager.BASE_SPEED) {
			if (this.gameState == 0) {
				if (isConfirmKey(key) || isDownKey(key))
					this.hintIndex++;

				// There are three hint pages; the press after the third moves gameState to 1. Keys
				// other than confirm and down only redraw the current page.
				if ( this.hintIndex > 2)
					this.gameState = 1;
				else
					this.showHint();
			}
			else if ( this.gameState == 5 )
			{
				// Confirm only counts while animFrame2 is at most 9.
				if (  isConfirmKey(key)==true
						&& this.animFrame2 <= 9 )
				{
					this.advanceBonusRound();
				}
			}
			else if ( this.gameState == 7 )
			{
				if ( isConfirmKey(key) == true )
					this.setState2((byte) 29);
			}
			else
			{
				this.handleGameKey(key);
			}
		}
		else
		{
			this.activeState = this.currentScreen;
			setState2((byte) 39);
		}
	}

	private void handleServeInput(int key) {
		if (key != 35 && key != ResourceManager.BASE_SPEED) {
			if (this.gameState == 0) {
				if (this.isConfirmKey(key) || this.isDownKey(key)) {
					++this.hintIndex;
				}

				if (this.hintIndex > 2) {
					this.gameState = 1;
				} else {
					this.showServeHint();
				}
			} else if (this.gameState != 2) {
				if (this.gameState == 7) {
					if (this.isConfirmKey(key)) {
						this.pointIndex = 0;
						this.bonusPoints = 0;
						// cursorIndex / 3 maps the 12 opponents onto the four costValues; index 7
						// costs 4500.
						this.timeLeft -= costValues[this.cursorIndex / 3];
						this.setState2((byte) 26);
					}
				} else if (this.gameState == 5) {
					// Confirm only counts while animFrame2 is at most 24.
					if (this.isConfirmKey(key) && this.animFrame2 <= 24) {
						this.advanceRound();
					}
				} else if (this.gameState == 6) {
					if (this.isConfirmKey(key)) {
						this.pointIndex = 0;
						this.bonusPoints = 0;
						this.gameState = 1;
					}
				} else if (this.isPlaying()) {
					this.handleKeyInput(key);
					this.setActive(true);
				}
			} else {
				this.gameState = 3;
			}
		} else {
			this.activeState = this.currentScreen;
			this.setState2((byte) 39);
		}

	}

	private void showHint() {
		switch( this.hintIndex )
		{
		case 0:
			this.wrapText(this.defaultFont, "发球把场地上端的饮料瓶给弄倒~ 所获积分可提高自己的能力值.|" , 112 );
			return;

		case 1:
			this.wrapText(this.defaultFont, "掌握好对方场地中饮料瓶的位置后,在横向位置打~~@@", 112 );
			return;

		case 2:
			this.wrapText(this.defaultFont, "原来发球时的站位与对方场地的饮料瓶的位置有关系啊~~!!", 112 );
			return;

		default:
			break;
		}
	}

	private void showServeHint() {
		switch( this.hintIndex )
		{
		case 0:
			this.wrapText(this.defaultFont, "把对方打过来的球打过去,通过对方场地上任意出现的环形目标就可以获得奖金~" , 112 );
			return;

		case 1:
			// The keys this text names are codes 52, 53 and 54, which isUpKey, isConfirmKey and
			// isDownKey accept.
			this.wrapText(this.defaultFont, "环形目标在左边时按4号,中间时5号,右边时6号", 112 );
			return;

		case 2:
			this.wrapText(this.defaultFont, "左边4号,中央5号,右边6号击球~~ 记住~", 112 );
			return;

		default:
			break;
		}
	}

}
