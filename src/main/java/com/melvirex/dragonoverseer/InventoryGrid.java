package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

public class InventoryGrid
{
	Context context;
	InventoryItem[][] items;
	int[][] slotIds;     	// Slot #'s in the fullcustom view which display the items
	Point[][] positions;// Positions to draw the items 
	FullCustomView view; //Full Custom View object used for drawing purposes
	int currentPage, pageCount, rows, columns; // Sizes of this inventory grid
	int offsetX = 0, offsetY = 0, gridWidth = 0, gridHeight = 0; // Position and size of grid
	int[][] itemCodes = new int[99][12]; //Codes (quality digit + item code) in integer format of all the items in the inventory grid, per page
	String inventoryType;
	boolean[][][] locked;
	
	public InventoryGrid(Context gamecontext, String type, FullCustomView screen, int rowAmmount, int columnAmmount, int startSlotId, int pageAmmount) {
		
		inventoryType = type;
		rows = rowAmmount;
		columns = columnAmmount;
		// computePageCount replaces this with the count from the stored slot total.
		pageCount = 3;
		currentPage = 0;
		view = screen;
		context = gamecontext;
		items = new InventoryItem[rows][columns];
		slotIds = new int[rows][columns];
		positions = new Point[rows][columns];
		// 99 pages to match itemCodes; both assume rows*columns is at most 12.
		locked = new boolean[99][rows][columns];
		
		
		for (int row = 0; row < rows; row++) { for (int col = 0; col < columns; col++) { positions[row][col] = new Point(0,0); } }
		for (int l = 0; l < locked.length; l++) { for (int r = 0; r < locked[0].length; r++) { for (int c = 0; c < locked[0][0].length; c++) { locked[l][r][c] = false; } } }
		
		
		// All codes to 0
		for (int page = 0; page < itemCodes.length; page++)
		{
			for (int i = 0; i < itemCodes[0].length; i++)
			{
				itemCodes[page][i] = 0;
			}
		}

	
		
		for (int row = 0; row < rows; row++) { for (int col = 0; col < columns; col++) {
		
			// Slot ids are consecutive in row-major order, e.g. start 40 on a 4x3 grid gives 40 to
			// 51.
			slotIds[row][col] = startSlotId;
			items[row][col] = new InventoryItem(context, "000000");	
			items[row][col].setSlotId(slotIds[row][col]);
			items[row][col].setInventory(inventoryType);
			startSlotId++;
		
		}}
		
		
	}
	
	
	private int findBestItem(int i1, int[][] allItems, String[] theItem)
	{
		int most = 0;
		int bestSlot = -1;
		
		for (int i = 0; i < allItems.length; i++)
		{
			
			// Among entries whose code starts with digit i1, returns the one with the largest
			// total. Ties keep the earlier entry, and -1 means none. Entries with count 0,
			// including unfilled null names, are never read, because the count test comes first.
			if (allItems[i][0] > most && 	String.valueOf( theItem[i].charAt(0)  ).equals( String.valueOf( i1) ) )
				{ most = allItems[i][0]; bestSlot = i;	}		
		
		}
		
		return bestSlot;
		
	}
	private int largestCountIndex(int[][] allItems)
	{
		
		int most = 0;
		int bestSlot = -1;
		
		for (int i = 0; i < allItems.length; i++)
		{
			
			if (allItems[i][0] > most) { most = allItems[i][0]; bestSlot = i;	}		
		
		}
		
		// -1 means every count is zero, i.e. everything was placed.
		return bestSlot;
		
	}
	
	public String getPageName(int page) {
		
		SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
		String pageKey, pageKey2;
		String bigString = stored_data.getString("pagenames", "NONE");
		
		int i1; int i2;// start pos's
			
			// Keys are zero padded to two digits, e.g. 7 gives "07".
			if (page < 10){ pageKey = "0" + String.valueOf(page); }
			else { pageKey = String.valueOf(page); }
		
			if (page+1 < 10) { pageKey2 = "0" + String.valueOf(page+1); }
			else { pageKey2 = String.valueOf(page+1); }

			// "pagenames" holds "#NN" + name for each page, e.g. "#01Food#02" gives "Food" for
			// page 1. Both keys must be present, the second after the first, or substring throws.
			i1 = bigString.indexOf("#" + pageKey);
			i2 = bigString.indexOf("#" + pageKey2);
			
			String nameCheck = bigString.substring(i1+3, i2);
			
			if (nameCheck.length() > 0) { return bigString.substring(i1+3, i2); }
			else { return "Page " + String.valueOf(page); }
		
	}
	
	
	
	public void layoutSlots() {
		
		for (int row = 0; row < rows; row++) { for (int col = 0; col < columns; col++) {
		
			// Cell steps use integer division, e.g. width 305 over 3 columns gives 101 px steps
			// and the leftover pixels stay unused.
			positions[row][col].x = offsetX + (gridWidth/columns)*(col);
			positions[row][col].y = offsetY + (gridHeight/rows)*(row);
		
		}}
		
	}
	
	public void loadPage(int i, int pageLabel) {
		
		SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
		
		// Save current page changes to the item arrays
		
		if (currentPage >= 1 && currentPage <= 99)		// Only adjust the codes if a page was already loaded
		{
		
			// Page 0 is never written back, and the constructor starts at page 0, so the first
			// load saves nothing.
			for (int row = 0; row < rows; row++) { for (int col = 0; col < columns; col++)
			{

				// Quality digit + code, e.g. quality 3 and "104512" give 3104512. An empty item
				// (quality 0, "000000") gives 0, the empty slot marker.
				itemCodes[currentPage][row*columns+col] = Integer.valueOf(String.valueOf(items[row][col].getQuality()) + items[row][col].getCode());
				
			
			}}
		
		}
		
		// The label is set before currentPage changes. currentPage becomes i only after all slots
		// are filled.
		setPageLabel(i, pageLabel);
		
		
		// Fill items array of new page from itemCodes array and load up all the images
		
		
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
			
				String workingCode = String.valueOf(itemCodes[i][row*columns+col]);
				// 0 is widened to quality 0 plus code "000000" so that the split below works.
				if (String.valueOf(workingCode).equals("0")) { workingCode = "0000000"; }
				
				// The first digit is the quality and the rest is the item code, e.g. 3104512 gives
				// 3 and "104512".
				int qnt = Integer.valueOf(workingCode.substring(0, 1));
				String itmcode = workingCode.substring(1);
				
				items[row][col] = new InventoryItem(context, itmcode);
				items[row][col].setQuality(qnt);
				items[row][col].setSlotId(slotIds[row][col]);
				items[row][col].setInventory(inventoryType);

				// A locked slot shows the lock image whatever code it holds.
				if (locked[i][row][col]) {
					
					items[row][col].setFlagged(true);
					view.sprites[slotIds[row][col]].setImageWithLayout("slotlock", false, false, gridWidth/columns, gridHeight/rows, "PX", true);
					view.sprites[slotIds[row][col]].setDrawEnabled(true);	
				
				}			
				else if (qnt == 0) 
				{		
					view.sprites[slotIds[row][col]].setDrawEnabled(false);
							
				}
				else
				{
					Log.v("Tryin to change bmp to: ", String.valueOf(itmcode + "image"));
					
					view.sprites[slotIds[row][col]].setImageWithLayout(stored_data.getString(itmcode + "image", "items_food_berries_cloudberries"), false, false, (gridWidth/columns), (gridHeight/rows), "PX", true);		
					view.sprites[slotIds[row][col]].setDrawEnabled(true);
					
				} 

				
				
				
				// The sprite is inset 6% of its width and 3% of its height from the cell corner;
				// drawItems uses the same offsets.
				view.setSpriteSize(items[row][col].getSlotId(), Math.round(positions[row][col].x + 
						(view.sprites[slotIds[row][col]].getWidth2()*0.06f)), Math.round(positions[row][col].y + 
								(view.sprites[slotIds[row][col]].getHeight2()*0.03f)));
				
				
				
				
			}
		}
		
		
		
		// End Loading Page
		
		currentPage = i;		
		
	}// End Load Page
	
	public void setLayout(int x, int y, int width, int height)
	{
		
		offsetX = x;
		offsetY = y;
		gridWidth = width;
		gridHeight = height;
		
		for (int row = 0; row < rows; row++) { for (int col = 0; col < columns; col++) {
			
			positions[row][col].x = x + (width/columns)*(col);
			positions[row][col].y = y + (height/rows)*(row);
		
		}}

		
	}// End Set Layout
	
	public void setItem(int row, int col, int qnt, String itemcode)
	{
		SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
		
		items[row][col] = new InventoryItem(context, itemcode);
		items[row][col].setSlotId(slotIds[row][col]);
		items[row][col].setQuality(qnt);
		items[row][col].setInventory(inventoryType);
		
		// Quality 0 hides the sprite. Only the view slot changes here; itemCodes is not touched.
		if (qnt != 0)
		{
			view.sprites[slotIds[row][col]].setImageWithLayout(stored_data.getString(itemcode + "image", "items_food_berries_cloudberries"), false, false, 
					(gridWidth/columns), (gridHeight/rows), "PX", true);		
			view.sprites[slotIds[row][col]].setDrawEnabled(true);
		}
		else
			view.sprites[slotIds[row][col]].setDrawEnabled(false);	
		
		
	}

	public void setPageName(int i, String newName) {      // #key(3chars)data
		
		SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = stored_data.edit();
		String pageKey, pageKey2; int i1; int i2;
		String bigString = stored_data.getString("pagenames", "NONE");
		
			
			if (i < 10){ pageKey = "0" + String.valueOf(i); }
			else { pageKey = String.valueOf(i); }
		
			if (i+1 < 10) { pageKey2 = "0" + String.valueOf(i+1); }
			else { pageKey2 = String.valueOf(i+1); }

			i1 = bigString.indexOf("#" + pageKey);
			i2 = bigString.indexOf("#" + pageKey2);
			
			
			// Keeps "#NN" and everything from the next page key on, so only the name between them
			// changes. The same two-key rule as getPageName applies.
			editor.putString("pagenames", bigString.substring(0, i1+3) + newName + bigString.substring(i2));

			editor.commit();
		
		
	}// End Set Page Name
	
	public void refreshItems(String itemcode) {
		
		
		for (int row = 0; row < rows; row++) { for (int col = 0; col < columns; col++) {
			
			if (String.valueOf(items[row][col].getCode()).equals(String.valueOf(itemcode)) || itemcode == "all" )
				items[row][col].loadNotes();
	
		}}
		
		
		
	}// End Refresh Items
	
	public void addItemNote(String itemcode, String note, SharedPreferences stored_data) {
		
		SharedPreferences.Editor editor = stored_data.edit();
		
		String bigString = stored_data.getString("itemnotes" + '1', "NONE");
		
		// "itemnotes1" holds "#" + code + note for each item, in ascending code order.
		if (!bigString.contains("#" + itemcode))
		{       // If note not yet present
			
			// A new note goes after the nearest lower code present. If no lower code is present,
			// the string is saved unchanged.
			for (int i = 1; i < Integer.valueOf(itemcode); i++)
			{
				if (bigString.contains("#" + String.valueOf(Integer.valueOf(itemcode)-i)))
				{
					
					String item_first_half = bigString.substring(0, bigString.indexOf("#", bigString.indexOf("#" + String.valueOf(Integer.valueOf(itemcode)-i))+1));
					String item_second_half = bigString.substring(bigString.indexOf("#", bigString.indexOf("#" + String.valueOf(Integer.valueOf(itemcode)-i))+1));
					bigString = item_first_half + "#" + itemcode + note + item_second_half;
					
					break;
					
				}
				
			} // End For
			
			
			
		} else {  // Item note found, replace current item
		
			int strt = bigString.indexOf("#"+itemcode);
			int fnsh = bigString.indexOf("#", strt+1);
			
			// Keeps "#" plus 6 code characters, so codes must be 6 characters long.
			String item_first_half = bigString.substring(0, strt+7);
			String item_second_half = bigString.substring(fnsh);
			
			bigString = item_first_half + note + item_second_half;
			
		}
		
		
		Log.v("ItemNotes: ", bigString);
		
		editor.putString("itemnotes" + String.valueOf('1'), bigString);
		editor.commit();
	

	}
	
	public void setItemCodes(int[][] theItemCodes) {
		
		itemCodes = theItemCodes;
		
	} // End Set Item Codes
	
	public boolean clearSlot(int page, int row, int col) {
		
		itemCodes[page][row*columns+col] = 0;
		if (page == currentPage) setItem(row, col, 0, String.valueOf(0));
		
		
		return true;
	}
	
	public boolean placeItem(int page, int row, int col, int qnt, String itemcode) {
		
		// Only an empty, unlocked slot takes the item. The sprite updates only for the shown page;
		// other pages pick it up in loadPage.
		if (String.valueOf(itemCodes[page][row*columns+col]).equals("0") && !locked[page][row][col])
		{ itemCodes[page][row*columns+col] = Integer.valueOf(String.valueOf(qnt) + itemcode); if (page == currentPage) setItem(row, col, qnt, itemcode); return true; }
		else return false;
		
	}
	
	public boolean addItemToPage(int page, int qnt, String itemcode) {
		
		for (int row = 0; row < rows; row++) { for (int col = 0; col < columns; col++) {
			
			// Takes the first free unlocked slot in row-major order; returns false when the page
			// has none.
			if (String.valueOf(itemCodes[page][row*columns+col]).equals("0") && !locked[page][row][col])
				return placeItem(page, row, col, qnt, itemcode);
			
			
		}}
		
		return false;
	}
	
	public boolean sortItems(boolean tryAll, boolean allLeft) {
		
		boolean b;
		b = sortItems(tryAll, allLeft, false);
		// A failed sort is retried with effiency, which packs items tighter. allLeft gets no
		// retry.
		if (!allLeft && !b) { return sortItems(tryAll, allLeft, true); }
		else return b;
		
		}
	
	/**
	 * sortItems
	 * Repacks all the items of the inventory onto the pages, starting at page 1, so that like items
	 * sit side by side.  Items are taken in order of the leading type digit of their codes, the most
	 * plentiful item of a type first.
	 * 
	 * It's just a brute force algorithm.
	 * 
	 *   params:
	 *   tryAll - If true nothing gets sorted and true is returned.
	 *   allLeft - If all items get compressed side by side.
	 *   effiency - If true (and not allLeft) a new item starts in the very next slot instead of
	 *              jumping to the next group of three slots.
	 * 
	 * @param 			tryAll
	 * @param			allLeft
	 * @param			effiency
	 * @return			isSuccess
	 * 
	 */
	public boolean sortItems(boolean tryAll, boolean allLeft, boolean effiency) {


		// The sorted result is built here and only copied into itemCodes once every item has found
		// a slot, so a failed sort leaves itemCodes as it was.
		int[][] newCodes = new int[99][12];   // keep as codes (6 or 7 digits)
		
		
		
		
		// tryAll returns true without changing anything.
		if (!tryAll)
		{
			
		
		
		
		String itmCode = ""; 
		String[] arraySave = new String[100];
		
		// Condition is never true, so the entries stay null until filled below
		for (int i = 0; i > arraySave.length; i++) { arraySave[i] = ""; }
		
		int[][] listSave = new int[100][10];		// New array to store all the items of all types
		
		
		int t = 0;           // Start at zero, count goes up to total amount of items after
		
		// Load up all the unique items in order
	
		String checkName;
		int typeAt = 0;
		
		// Throw all the items in a type 0-9, new array, no duplicates
		
		int rowz = 0; int colz = 0;
		// Reads all 99 pages, page 0 included, but places items from page 1 on.
		for (rowz = 0; rowz < itemCodes.length; rowz++) {
			
			for (colz = 0; colz < itemCodes[0].length; colz++) {
				
				
				// Drops the quality digit. An empty slot (code 0) gives "", which the length check
				// skips.
				checkName = String.valueOf(itemCodes[rowz][colz]).substring(1);

				
					// itmCode holds "_" + code for each item already counted, so each distinct
					// code gets one entry. arraySave and listSave hold at most 100 distinct codes.
					if (!itmCode.contains("_"+checkName) && (checkName.length() > 0))
					{
						
						arraySave[t] = String.valueOf(checkName); 
						itmCode = itmCode + "_" + checkName;
						int oX = 0, oY = 0, oT = 0;
						
						
						for (oY = 0; oY < itemCodes.length; oY++) { for (oX = 0; oX < itemCodes[0].length; oX++) {
							
							oT = Integer.parseInt(String.valueOf(itemCodes[oY][oX]).substring(0,1));
							checkName = String.valueOf(itemCodes[oY][oX]).substring(1);
							
							// listSave[t][0] is the total count and listSave[t][q] the count at
							// quality q, e.g. 3104512 adds one to [0] and one to [3].
							if (  String.valueOf(arraySave[t]).equals( String.valueOf(checkName) ) )
								{ listSave[t][0]++; listSave[t][oT]++; }  // Total amount, and amount per quality
							
							
						}}
						
						
						Log.v("Item:" + arraySave[t], "Amount: " + listSave[t][0]);
						t++;
						
					}
					
				
				
				
				
			}
			
		}
		
		
		
		
		
		int lastPage = 1, lastCol = 0; // Page and slot of the last item placed

		
		int typeTracker = 0;
		
		int nextType = 0;
		
		int curSlot = -1;
		
		

		typeAt = findBestItem(1, listSave, arraySave);

		

		
		
		
		
		
		if (typeAt >= 0)
		{
			
			
			
		typeTracker = 1;
		mark:
		for (rowz = 1; rowz <= pageCount; rowz++)	// Start at 1
		{      // Page Number
				slotLoop:
				for (colz = 0; colz < itemCodes[0].length; colz++)
				{    // Slot of Page
					
				
					
					if (curSlot < 0 || curSlot == colz) {
						
						
						// Slot numbers map onto 4 rows of 3. A locked slot stops placing on all
						// pages, and anything not yet placed makes the sort fail below.
						if (locked[rowz][colz/3][colz%3]) break mark;
				
				
				
				
						nextType = 0;
						while (nextType == 0)
						{
					
							
							// The lowest quality with units left goes first, so each item's slots
							// run from low to high quality.
							for (int i = 1; i < listSave[typeAt].length; i++) {
								
								
								if (listSave[typeAt][i] > 0) { nextType = i; break; }
								
							}
							
							
							
							
							if (nextType == 0) 
							{
								
								// Current item is used up, go on to the best item of this type or the next ones
								for (typeAt = findBestItem(typeTracker, listSave, arraySave); typeAt == -1; typeAt = findBestItem(typeTracker, listSave, arraySave))
								{
									
									// Type digits are tried from 1 to 9 in order; reaching 10
									// means no item is left to place.
									typeTracker++;		// Goes up to 9
									
									if (typeTracker == 10)
									{
										break mark;
									}
									
								}
								
								if (allLeft)
								{
									// With allLeft the next item is placed right here if this is
									// slot 0, or if its whole count fits in the slots left (12 -
									// colz - 2) and colz < 7. Otherwise it goes on to the next
									// page.
									if (colz <= 0 || (listSave[typeAt][0] <= itemCodes[0].length - colz - 2 && colz < 7))
									{
										// Jumps ahead and leaves the slots in between empty, e.g.
										// colz 3 gives curSlot 6 and colz 4 gives 9.
										if (colz > 0) { curSlot = colz + 2 + (3 - (colz+2)%3); continue slotLoop; }
										continue;
									}
								}
								else
								{
									// effiency puts the next item in this very slot.
									if (effiency) { continue; }
									
									if (colz > 0 && colz < 9)
									{
										// An item with more than one unit starts at the next group
										// of three, e.g. colz 4 moves to 6.
										if (colz%3 > 0 && listSave[typeAt][0] > 1) { curSlot = colz + (3 - colz%3); continue slotLoop; }
										continue;
									}
									
									// In slots 9-11 a new item goes here only at the start of a
									// group or when one unit is left. Otherwise it goes on to the
									// next page.
									if (colz <= 0 || colz%3 <= 0 || listSave[typeAt][0] <= 1) { continue; }
								}
								
								// Go on with the next page
								curSlot = -1;
								break slotLoop;
								
							}
	
						}  // End While
				
						
						// Same quality digit + code format as itemCodes, e.g. quality 2 of
						// "104512" gives 2104512.
						newCodes[rowz][colz] = Integer.parseInt(String.valueOf(nextType) + arraySave[typeAt]);
						listSave[typeAt][0]--;
						listSave[typeAt][nextType]--;
						lastPage = rowz;
						lastCol = colz;
						curSlot = -1;
							
					}  // End Else Not Continuous
					
				} // End Slot Number In Items
			
			
		}  // End Page Number
		
		}
		
		
		
			// Succeeds only if the loop above placed every unit of every item.
			if (largestCountIndex(listSave) == -1)
			{
		
				
				// Pages to shift the sorted codes down by: none, since placing started at page 1
				// and stopped at the first locked slot.
				int rowOffset = 0;
				
				
				itemCodes = new int[99][12];
				
				// Fill Back In
				for (int i = 0; i < itemCodes.length-rowOffset; i++) { for (int j = 0; j < itemCodes[0].length; j++) {
					
					itemCodes[i+rowOffset][j] = newCodes[i][j];
				

					
				}}
				return true;
				
			}
			else { Log.v("FAILED to:", "SORT ITEMS"); return false; }
		
		
		
		} else { return true; } // If use the try all method is true

	} // End Sort Items!
	

	public int getCurrentPage() {
		
		return currentPage;
		
	}
	
	public void savePage(int i) {
		
		// Save current page changes to the item arrays
		
		if (currentPage >= 1 && currentPage <= 99)		// Only adjust the codes if a page was already loaded
		{
		
			for (int row = 0; row < rows; row++) { for (int col = 0; col < columns; col++)
			{

				itemCodes[currentPage][row*columns+col] = Integer.valueOf(String.valueOf(items[row][col].getQuality()) + items[row][col].getCode());
				
	
			}}
			
		}
		
	}
	
	public void setPageLabel(int i, int pageLabel) {
		
		SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
		
		String pageKey; String pageKey2; int i1; int i2;
		String bigString = stored_data.getString("pagenames", "NONE");
		
		
		if (i < 10){ pageKey = "0" + String.valueOf(i); }
		else { pageKey = String.valueOf(i); }
	
		if (i+1 < 10) { pageKey2 = "0" + String.valueOf(i+1); }
		else { pageKey2 = String.valueOf(i+1); }

		i1 = bigString.indexOf("#" + pageKey);
		i2 = bigString.indexOf("#" + pageKey2);
		
		//Temporary Page Label
		
		view.sprites[pageLabel].clearText();
		
		String nameCheck = bigString.substring(i1+3, i2);
		
		if (nameCheck.length() > 0) { view.sprites[pageLabel].setText(0, bigString.substring(i1+3, i2), 0xFFFFFFFF, 32, 
				StartScreen.fontSemibold, 0f, 1.4f, 0f); }
		else { view.sprites[pageLabel].setText(0, "Page " + String.valueOf(i), 0xFFFFFFFF, 32, 
				StartScreen.fontSemibold, 0f, 1.4f, 0f); }
		
		
	}
	
	public int getPageCount() {
		
		return pageCount;
	}
	
	public int getRows() {
		
		return rows;
		
	}
	
	public void lockExtraSlots() {
		
			SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
			int slotsTotal = stored_data.getInt("inventoryslotstotal", 6);
			
			int page = 0;
			// e.g. 30 slots make 2 full pages with 6 left, so page 3 gets its last 6 slots locked
			// from (3,2) backwards. 24 locks all of page 3.
			while (slotsTotal >= 12) { slotsTotal -= 12; page++; }
			
			page += 1;
			int slotsLocked = 12 - slotsTotal;
			
			
			if (slotsLocked > 0)
			{
			
				// Assumes 4 rows of 3.
				for (int row = 3; row >= 0; row--) { for (int col = 2; col >= 0; col--) {
					
					locked[page][row][col] = true;
					slotsLocked--; if (slotsLocked == 0) { break; }
					
			
				}   if (slotsLocked == 0) break; }
				
				
			}
			
		
		
	}
	
	public void drawItems() {
		
		for (int row = 0; row < rows; row++) { for (int col = 0; col < columns; col++) {
			
			view.setSpriteSize(items[row][col].getSlotId(), Math.round(positions[row][col].x + 
					(view.sprites[slotIds[row][col]].getWidth2()*0.06f)), Math.round(positions[row][col].y + 
							(view.sprites[slotIds[row][col]].getHeight2()*0.03f)));
			
			
		}}
		
		
	}  // end draw items
	
	public void computePageCount() {
		
		SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
		
		int slotsTotal = stored_data.getInt("inventoryslotstotal", 6);
		pageCount = 1;
		
		
		// Full pages plus one, e.g. 30 or 24 give 3, the same page lockExtraSlots locks.
		while (slotsTotal >= 12) { 
			
			slotsTotal -= 12; 
			pageCount++; 
		
		}
		
	}
	
	
} // End Class Definition
