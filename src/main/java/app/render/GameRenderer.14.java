package app.render;

import android.opengl.GLSurfaceView;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import app.engine.TouchInput;

public final class GameRenderer implements GLSurfaceView.Renderer {
	public static LanguageSelector languageSelector = new LanguageSelector();
	public static SoundManager soundManager = new SoundManager();
	public static TouchInput touchInput = new TouchInput();
	public static SpriteRenderer spriteRenderer = new SpriteRenderer();
	public static ResourceManager resources;
	public static PartyMember hero;
	public static int sharedState;
	public GameView gameView;
	public TextRenderer textRenderer;
	public TextRenderer overlayTextRenderer;
	public String headerText;
	public String footerText;
	public int menuCursor;
	public int menuOffset;
	// Inventory slot, item id and state bits of each entry in the equipment list
	public int[] listItemSlots;
	public int[] listItemIds;
	public int[] listItemFlags;
	public boolean initialized = false;
	public boolean surfaceReady = false;
	public boolean hidden = false;
	public boolean loading = false;
	public int speed = 1;
	public boolean touchLocked = false;
	public final int maxEntries;
	public String statusText;
	public int surfaceWidth;
	public int surfaceHeight;
	public int frameCount;
	public final int[] rowOffsets;
	public final int[] columnOffsets;
	public int fadeLevel;
	public boolean equipClosed;
	public int menuState;
	public int dialogTimer;
	public int dialogState;
	public int messageIndex;
	public int screenTimer;
	public int resultTimer;
	public boolean alternateTitle;
	public int[] panelOffsetX;
	public int[] panelOffsetY;
	public int[] entryStates;
	public PartyMember[] resultMembers;
	public String dialogText;
	public boolean dialogVisible;
	public final int[] keyStates;
	public int selectedIndex;
	public int hoverIndex;
	public int waitTimer;
	public boolean soundEnabled;
	public int transitionTimer;
	public int transitionState;
	public int selectFlashTimer;
	public boolean extraCategoriesUnlocked;
	// Item-type mask used to fill the list for each equipment category
	public final int[] categoryMasks;
	public int equipState;
	public int equipCategory;
	public int[] equipSelection;
	public int[] equipPage;
	public int[] equipCount;
	public int resultChoice;
	public int itemsPerPage;
	public int listTimer;

	/**
	 * Runs one frame of the equipment menu and returns true once the menu should close. A hero
	 * with no inventory data closes it at once.
	 */
	public final boolean updateEquipMenu() {
		if (hero.inventoryData == null) {
			return true;
		}
		int state = this.equipState;
		if (state != 0) {
			if (state == 10) {
				TouchInput input = GameRenderer.touchInput;
				if (input.isTapped(12)) {
					soundManager.play(30, false);
					return true;
				}
				if (input.isTapped(7)) {
					soundManager.play(30, false);
					// A selection of -1 means no category is chosen. The check after the tab loop
					// then returns before any list input is read.
					this.equipSelection[0] = -1;
				}
				// Category tabs; the last two are only offered once unlocked
				for (int i = 1; i < 5; i++) {
					if ((extraCategoriesUnlocked || i != 3 && i != 4) && GameRenderer.touchInput.isTapped(i + 7)) {
						soundManager.play(30, false);
						int category = i - 1;
						equipSelection[0] = category;
						this.equipCategory = category;
						int count = buildItemList(categoryMasks[category]);
						equipCount[1] = count;
						equipSelection[1] = 0;
						equipPage[1] = 0;
						// An empty category leaves the tab loop before listItemIds[0] is read.
						// This stops it from indexing a list with no entries.
						if (count == 0) {
							break;
						}
						listTimer = 72;
						showItemInfo(ItemTable.entries[listItemIds[0]][1] - 1);
						int total = equipCount[1];
						// A page holds at most 8 entries. For example, 5 items give 5 per page,
						// and 20 items give 8 per page across 3 pages.
						if (total < 8) {
							itemsPerPage = total;
						} else {
							itemsPerPage = 8;
						}
					}
				}
				if ((this.equipCategory = this.equipSelection[0]) < 0) {
					return false;
				}
				int i = 0;
				while (true) {
					int perPage = itemsPerPage;
					// The row loop stops at the end of the page or at the last real entry. A short
					// final page never reads past equipCount[1].
					if (i >= perPage || this.equipPage[1] * perPage + i > equipCount[1] - 1) {
						break;
					}
					if (GameRenderer.touchInput.isTapped(i + 29)) {
						soundManager.play(30, false);
						selectFlashTimer = 15;
						int index = this.equipPage[1] * itemsPerPage + i;
						showItemInfo(ItemTable.entries[listItemIds[index]][1] - 1);
						// First tap selects, a second tap on the same entry toggles it
						if (equipSelection[1] != index) {
							equipSelection[1] = index;
							break;
						}
						// Bit 2 in the entry flags marks an item that is already equipped. In that
						// case the tap removes it instead of equipping it.
						if ((this.listItemFlags[index] & 2) != 0) {
							int category = this.equipCategory;
							if (category == 0) {
								if (hero.weaponSlot >= 0) {
									unequipItem(hero.weaponId);
									PartyMember member = hero;
									// The item bits are 0x100000 for the weapon, 0x1000000 for an
									// accessory, 0x200000 for armor and 0x400000 for the special
									// item. They are set on equip and cleared on removal.
									member.items[member.weaponSlot][1] &= ~0x100000;
									member.weaponSlot = -1;
									member.weaponId = -1;
									buildItemList(1);
								}
							} else if (category == 1) {
								int slot = 0;
								PartyMember member;
								while (true) {
									member = hero;
									// If no slot holds this item, slot falls back to 0. Slot 0 is
									// then cleared and the list is compacted from there.
									if (slot >= member.accessoryCapacity) {
										slot = 0;
										break;
									}
									if (member.accessorySlots[slot] == this.listItemSlots[index]) {
										break;
									}
									slot++;
								}
								if (member.accessorySlots[slot] >= 0) {
									unequipItem(member.accessoryIds[slot]);
									PartyMember current = hero;
									int[] entry = current.items[current.accessorySlots[slot]];
									entry[1] = 0xfeffffff & entry[1];
									current.accessorySlots[slot] = -1;
									current.accessoryIds[slot] = -1;
								}
								// Close the gap left in the slot list
								PartyMember current;
								while (true) {
									current = hero;
									// This compaction is bounded by armorCapacity, while the
									// search above uses accessoryCapacity. Both bounds decide how
									// far the accessory slots are shifted.
									if (slot >= current.armorCapacity - 1) {
										break;
									}
									int next = slot + 1;
									current.accessorySlots[slot] = current.accessorySlots[next];
									current.accessoryIds[slot] = current.accessoryIds[next];
									slot = next;
								}
								// Once the entries are shifted down one place, the last slot is
								// always left empty with -1.
								current.accessorySlots[slot] = -1;
								current.accessoryIds[slot] = -1;
								buildItemList(8);
							} else if (category == 2) {
								int slot = 0;
								PartyMember member;
								while (true) {
									member = hero;
									if (slot >= member.armorCapacity) {
										slot = 0;
										break;
									}
									if (member.armorSlots[slot] == this.listItemSlots[index]) {
										break;
									}
									slot++;
								}
								int[] armorSlots = member.armorSlots;
								int itemSlot = armorSlots[slot];
								// Armor removal only clears the item bit and the slot. It never
								// calls unequipItem, which the other categories do.
								if (itemSlot >= 0) {
									int[] entry = member.items[itemSlot];
									entry[1] = ~0x200000 & entry[1];
									armorSlots[slot] = -1;
									member.armorIds[slot] = -1;
								}
								// Close the gap left in the slot list
								PartyMember current;
								while (true) {
									current = hero;
									if (slot >= current.armorCapacity - 1) {
										break;
									}
									int next = slot + 1;
									current.armorSlots[slot] = current.armorSlots[next];
									current.armorIds[slot] = current.armorIds[next];
									slot = next;
								}
								current.armorSlots[slot] = -1;
								current.armorIds[slot] = -1;
								buildItemList(2);
							} else if (category == 3) {
								if (hero.specialSlot >= 0) {
									unequipItem(hero.specialId);
									PartyMember member = hero;
									member.items[member.specialSlot][1] &= ~0x400000;
									member.specialSlot = -1;
									member.specialId = -1;
								}
								buildItemList(32);
							}
						} else {
							int category = this.equipCategory;
							if (category == 0) {
								if (hero.weaponSlot >= 0) {
									unequipItem(hero.weaponId);
									PartyMember member = hero;
									member.items[member.weaponSlot][1] &= ~0x100000;
									member.weaponSlot = -1;
									member.weaponId = -1;
								}
								hero.items[this.listItemSlots[index]][1] |= 0x100000;
								equipItem(listItemIds[index]);
								this.listItemFlags[index] |= 2;
								PartyMember member = hero;
								member.weaponSlot = this.listItemSlots[index];
								member.weaponId = listItemIds[index];
								buildItemList(1);
							} else if (category == 1) {
								int slot = 0;
								int used = 0;
								PartyMember member;
								byte capacity;
								while (true) {
									member = hero;
									capacity = member.accessoryCapacity;
									if (slot >= capacity) {
										break;
									}
									if (member.accessorySlots[slot] >= 0) {
										used++;
									}
									slot++;
								}
								// If a slot is free, the first empty one is found. If all slots
								// are full, the last slot is emptied and reused. For example, with
								// capacity 3 and all slots full, slot 2 gets the new item.
								if (used < capacity) {
									used = 0;
									while (true) {
										PartyMember current = hero;
										if (used >= current.accessoryCapacity) {
											used = 0;
											break;
										}
										if (current.accessorySlots[used] < 0) {
											break;
										}
										used++;
									}
								} else {
									// All slots taken: replace the last one
									used--;
									if (member.accessorySlots[used] >= 0) {
										unequipItem(member.accessoryIds[used]);
										PartyMember current = hero;
										int[] entry = current.items[current.accessorySlots[used]];
										entry[1] = 0xfeffffff & entry[1];
										current.accessorySlots[used] = -1;
										current.accessoryIds[used] = -1;
									}
								}
								hero.items[this.listItemSlots[index]][1] |= 0x1000000;
								this.listItemFlags[index] |= 2;
								equipItem(listItemIds[index]);
								PartyMember current = hero;
								current.accessorySlots[used] = this.listItemSlots[index];
								current.accessoryIds[used] = listItemIds[index];
								buildItemList(8);
							} else if (category == 2) {
								int slot = 0;
								int used = 0;
								PartyMember member;
								byte capacity;
								while (true) {
									member = hero;
									capacity = member.armorCapacity;
									if (slot >= capacity) {
										break;
									}
									if (member.armorSlots[slot] >= 0) {
										used++;
									}
									slot++;
								}
								if (used < capacity) {
									used = 0;
									while (true) {
										PartyMember current = hero;
										if (used >= current.armorCapacity) {
											// This reset to 0 only runs when no empty slot turns
											// up. The count above has already found one, so it is
											// a fallback.
											used = 0;
											break;
										}
										if (current.armorSlots[used] < 0) {
											break;
										}
										used++;
									}
								} else {
									// All slots taken: replace the last one
									used--;
									int[] armorSlots = member.armorSlots;
									int itemSlot = armorSlots[used];
									if (itemSlot >= 0) {
										int[] entry = member.items[itemSlot];
										entry[1] = ~0x200000 & entry[1];
										armorSlots[used] = -1;
										member.armorIds[used] = -1;
									}
								}
								// Armor equip sets the item bit and the slot but never calls
								// equipItem. In this it differs from the other categories.
								PartyMember current = hero;
								int[] slots = this.listItemSlots;
								current.items[slots[index]][1] |= 0x200000;
								this.listItemFlags[index] |= 2;
								current.armorSlots[used] = slots[index];
								current.armorIds[used] = listItemIds[index];
								buildItemList(2);
							} else if (category == 3) {
								if (hero.specialSlot >= 0) {
									unequipItem(hero.specialId);
									PartyMember member = hero;
									member.items[member.specialSlot][1] &= ~0x400000;
									member.specialSlot = -1;
									member.specialId = -1;
								}
								hero.items[this.listItemSlots[index]][1] |= 0x400000;
								equipItem(listItemIds[index]);
								this.listItemFlags[index] |= 2;
								PartyMember member = hero;
								member.specialSlot = this.listItemSlots[index];
								member.specialId = listItemIds[index];
								buildItemList(32);
							}
						}
					}
					i++;
				}
				// Paging is only handled once the list has 8 or more entries. Shorter lists fit on
				// one page.
				if (equipCount[1] < 8) {
					return false;
				}
				TouchInput pager = GameRenderer.touchInput;
				if (pager.isTapped(52)) {
					// The sound plays only when the page can actually change. The clamp below
					// keeps the page from going under 0.
					if (this.equipPage[1] > 0) {
						soundManager.play(30, false);
					}
					int[] page = this.equipPage;
					if (--page[1] < 0) {
						page[1] = 0;
					}
				}
				if (pager.isTapped(53)) {
					// (equipCount[1] - 1) / itemsPerPage is the last page index. For example, 20
					// items at 8 per page give 19 / 8 = 2.
					if (this.equipPage[1] < (equipCount[1] - 1) / itemsPerPage) {
						soundManager.play(30, false);
					}
					int[] page = this.equipPage;
					int nextPage = ++page[1];
					int total = equipCount[1];
					int perPage = itemsPerPage;
					if (nextPage >= (total - 1) / perPage) {
						page[1] = (total - 1) / perPage;
						return false;
					}
				}
				return false;
			}
			// States 45 and 50 both close the menu, mark it as closed and report completion.
			if (state == 45 || state == 50) {
				equipClosed = true;
				leaveMenu(false);
				return true;
			}
		} else {
			// State 0 is the entry state. It opens the menu on the first category entry and page
			// 0, and it clears the closed flag.
			this.equipState = 10;
			this.equipSelection[1] = 0;
			this.equipPage[1] = 0;
			equipClosed = false;
		}
		return false;
	}

	/**
	 * Draws the result screen. Timer values 20 to 29 show the intro. Values 30 to 79 add the
	 * member panel and a two-option dialog on top of the background and title.
	 */
	public final void drawResultScreen() {
		boolean alternate = alternateTitle;
		// The screen is skipped while hidden, unless the alternate title is active.
		if (!alternate && hidden) {
			return;
		}
		int timer = resultTimer;
		int defaultTitle = 149;
		if (timer >= 20 && timer < 30) {
			// Image 148 is the alternate title and 149 the default, the same choice made for the
			// title image below.
			drawResultIntro(alternate ? 148 : defaultTitle);
			return;
		}
		drawBackground();
		ImageTexture title;
		if (!alternateTitle) {
			title = ResourceManager.getImage(149, true);
		} else {
			title = ResourceManager.getImage(148, true);
		}
		GameRenderer.spriteRenderer.drawImage(title, (SpriteRenderer.screenWidth - title.getWidth()) / 2, 5);
		int phase = resultTimer;
		if (phase >= 30 && phase < 80) {
			// Only the first result member gets a panel. The slot index still sets the vertical
			// spacing of 52 pixels per panel.
			for (int m = 0; m < 1; m++) {
				PartyMember member = resultMembers[m];
				int[] offsetsX = panelOffsetX;
				int slot = m + 0;
				// The panel layout is centred on a 252 by 279 area, shifted by that slot's
				// offsets.
				int x = offsetsX[slot] + (SpriteRenderer.screenWidth - 252 >> 1);
				int y = slot * 52 + (panelOffsetY[slot] + (SpriteRenderer.screenHeight - 279 >> 1)) + 30;
				if (m == 0) {
					x -= 2;
				}
				PanelDrawer.drawFrame(x, y, 14, 4, 2);
				// Entry state 0 shows a single label in place of the icon, level and money rows.
				if (entryStates[m] == 0) {
					TextLayout.drawLabel(y, 16, GameRenderer.resources, 2, 28, x + 54, 0);
				} else {
					ImageTexture icon = ResourceManager.getImage(5, true);
					GameRenderer.spriteRenderer.drawImage(icon, x + 18, y + 16);
					if (LanguageSelector.languageIndex == 0) {
						TextLayout.drawLabel(y, 54, GameRenderer.resources, 2, 6, x + 69 - 8, 0);
					} else {
						TextLayout.drawLabel(y, 69, GameRenderer.resources, 2, 6, x + 69, 0);
					}
					// Languages 0 and 4 use a different layout for this row
					int language = LanguageSelector.languageIndex;
					if (language != 0 && language != 4) {
						ResourceManager.drawString(2, 12, x + 92 + 114, y + 36, 0);
						drawNumber(x + 88 + 114, y + 39, member.level, 8, 2);
					} else {
						ResourceManager.drawString(2, 12, x + 92 - 8 - 16 + 114, y + 36, 0);
						drawNumber(x + 88 - 16 + 50 + 114, y + 35, member.level, 8, 2);
					}
					y += 12;
					drawNumber(x + 209, y, member.money, 9, 2);
					ResourceManager.drawString(2, 11, x + 210, y, 0);
				}
			}
			int dialogX = (SpriteRenderer.screenWidth - 216) / 2;
			int dialogY = (SpriteRenderer.screenHeight - 108) / 2 + 28;
			PanelDrawer.drawWindow(dialogX, dialogY, 12, 6, 0, 16);
			ImageTexture prompt = ResourceManager.getImage(153, true);
			SpriteRenderer renderer = GameRenderer.spriteRenderer;
			renderer.drawImage(prompt, (SpriteRenderer.screenWidth - prompt.getWidth()) / 2, dialogY + 10);
			// The chosen option is enlarged, the other one greyed out
			if (resultChoice == 0) {
				renderer.setScale(1.2F, 1.2F);
				TextLayout.drawLabel(dialogY, 68, GameRenderer.resources, 2, 23, SpriteRenderer.screenWidth / 2 - 70, 0);
				renderer.effect = 0;
			} else {
				renderer.setColor(255, 150, 150, 150);
				TextLayout.drawLabel(dialogY, 68, GameRenderer.resources, 2, 23, SpriteRenderer.screenWidth / 2 - 70, 0);
				renderer.effect = 0;
			}
			if (resultChoice == 1) {
				renderer.setScale(1.2F, 1.2F);
				int right = SpriteRenderer.screenWidth / 2 + 70;
				// The second option is right-aligned to 70 pixels right of centre, mirroring the
				// first option, which starts 70 pixels left of centre.
				int labelX = right - ResourceManager.stringWidth(2, 24);
				dialogY += 68;
				ResourceManager.drawString(2, 24, labelX, dialogY, 0);
				renderer.effect = 0;
			} else {
				renderer.setColor(255, 150, 150, 150);
				int right = SpriteRenderer.screenWidth / 2 + 70;
				int labelX = right - ResourceManager.stringWidth(2, 24);
				dialogY += 68;
				ResourceManager.drawString(2, 24, labelX, dialogY, 0);
				renderer.effect = 0;
			}
		}
	}
}
