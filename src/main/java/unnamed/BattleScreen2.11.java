package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

import cylalio.game.gmm.midp10m2.GameData;
import cylalio.mobile.Resources;

// Unit search, attack targeting, movement and path finding, plus small geometry and table helpers.
public final class BattleScreen2 extends BattleScreen {

	public int fontSizes[]  = new int[]{ 10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48 };
	public int cellMargins[]= new int[]{  3,  3,  4,  5,  6,  7,  8,  9, 10, 14, 15, 18, 24 };
	public int armorSteps[] = new int[]{ 10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100 };
	public int offsets[]    = new int[]{  0,  7, 15, 22, 30 };
	/**
	 * The last threshold is 0.
	 */
	public int levelThresholds[] = new int[]{ 90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0 };

	short animData[][], frameData[][], frames[][][];
	boolean active;

	boolean canMoveLeft;	
	Vector units;
	boolean hasCoinC;

	// neighbour offsets: eight directions and four directions
	int[] offsetX8;
	int[] offsetY8;
	int[] dirX;
	int[] dirY;
	
	/**
	 * For every origin and every centre within rangeOffsets(aLength) of it, counts enemy units on
	 * the pattern cells around that centre. Only groups with the highest count are kept, ties
	 * included. Each group is {originX, originY, centerX, centerY, hit x, hit y, ...}. aLength
	 * must be 0 to 3.
	 */
	private Vector collectBestMatches(short[] aUnit, Vector array, short[] pattern, int aLength)
    {
        int bestCount = 0;
        Vector bestGroups = new Vector();
        for (int n = 0; n < array.size(); n++) {
            int originX = ((int[])array.elementAt(n))[0];
            int originY = ((int[])array.elementAt(n))[1];
            int r = 0;
            int[] range = rangeOffsets(aLength);
            int rangeCount = range.length / 2;
            int patternCount = pattern.length / 2;
            while (r < rangeCount) {
                int centerX = originX + range[r * 2];
                int centerY = originY + range[r * 2 + 1];
                int hits = 0;
                Vector hitCells = new Vector();
                int p = 0;
                while (p < patternCount) {
                    int cellX = centerX + pattern[p * 2];
                    int cellY = centerY + pattern[p * 2 + 1];
                    if (findUnitAt(aUnit, cellX, cellY, 2) != -1) {
                        hits++;
                        hitCells.addElement(new int[]{cellX, cellY});
                    }
                    ++p;
                }
                if (hits > bestCount) {
                    bestCount = hits;
                    bestGroups.removeAllElements();
                    int[] group = new int[4 + hits * 2];
                    for (int h = 0; h < hits; h++) {
                        group[4 + h * 2] = ((int[])hitCells.elementAt(h))[0];
                        group[4 + h * 2 + 1] = ((int[])hitCells.elementAt(h))[1];
                    }
                    group[0] = originX;
                    group[1] = originY;
                    group[2] = centerX;
                    group[3] = centerY;
                    bestGroups.addElement(group);
                } else if (hits == bestCount && hits > 0) {
                	int[] group = new int[4 + hits * 2];
                    for (int h = 0; h < hits; h++) {
                        group[4 + h * 2] = ((int[])hitCells.elementAt(h))[0];
                        group[4 + h * 2 + 1] = ((int[])hitCells.elementAt(h))[1];
                    }
                    group[0] = originX;
                    group[1] = originY;
                    group[2] = centerX;
                    group[3] = centerY;
                    bestGroups.addElement(group);
                }
                ++r;
            }
        }
        // No hits anywhere leaves bestGroups empty, so an empty Vector is returned.
        Vector result = new Vector();
        for(int g=0; g<bestGroups.size(); g++) {
        	int[] group = (int[]) bestGroups.elementAt(g);
            int distanceSum = 0;
            for(int h=0; h<(group.length-4)/2; h++) {
                int distance = squaredDistance(group[0], group[1], group[4+h*2], group[4+h*2+1]);
                distanceSum += distance;
            }
            // A group whose hits lie away from its origin replaces everything gathered so far.
            // Groups with all hits on the origin are appended. So the result starts with the last
            // positive-sum group.
            if(distanceSum > 0) {
            	result.removeAllElements();
            	result.addElement(group);
            }
            else if(distanceSum == 0){
            	result.addElement(group);	
            }
        }
        return result;
    }

	/**
	 * Counts only units on side 0, whatever this unit's side is. Bounds are strict, so a value of
	 * 1 matches only the same row or column, and 0 never matches.
	 */
	private boolean hasUnitNear(short[] anUnit, int i, int j) {
		for(int b=0; b<units.size(); b++) {
			short enemy[];
			if((enemy=(short[])units.elementAt(b))[sideIndex]==0) {
				if(enemy[posXIndex]-anUnit[posXIndex]<i && enemy[posXIndex]-anUnit[posXIndex]>-i) {
					if(enemy[posYIndex]-anUnit[posYIndex]<j && enemy[posYIndex]-anUnit[posYIndex]>-j) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first cell, in list order, that holds no other unit and touches an enemy. The
	 * result is {x, y, enemy index in units}, or null.
	 */
	private int[] findAttackSlot(short[] unit, Vector cells) {
        for(int i=0; i<cells.size(); i++) {
        	int[] cell = (int[])cells.elementAt(i);
        	if(usesDiagonals(unit)) {
        		for (int d = 0; d < 8; ++d) {
        			int enemy = findUnitAt(unit, cell[0] + offsetX8[d], cell[1] + offsetY8[d], 2);
        			int friend = findUnitAt(unit, cell[0], cell[1], 0);
                    if(enemy != -1 && friend == -1) {
                    	return new int[]{cell[0], cell[1], enemy};
                    }
        		}
        	}
        	else {
        		for (int d = 0; d < 4; ++d) {
        			int enemy = findUnitAt(unit, cell[0]+dirX[d], cell[1]+dirY[d], 2);
        			int friend = findUnitAt(unit, cell[0], cell[1], 0);
                    if(enemy != -1 && friend == -1) {
                    	return new int[]{cell[0], cell[1], enemy};
                    }
        		}
        	}
        }
        return null;
	}

	private boolean probeAround(short[] unit, int i, int j) {
		for(int a=0; a<4; a++) {
			findUnitAt(unit, i+dirX[a], j+dirY[a], 2);
		}
		return false;
	}

	/**
	 * Returns the first neighbouring enemy as {x, y, index in units}, or null.
	 */
	private int[] findFreeNeighbor(short[] unit, int i, int j) {
        int y;
        int x;
        int d;
        if(usesDiagonals(unit)) {
        	for(d=0; d < 8; d++) {
        		x = i + offsetX8[d];
        		y = j + offsetY8[d];
                int enemy = findUnitAt(unit, x, y, 2);
                if(enemy != -1) {
                	return new int[]{x, y, enemy};
                }
        	}
        }
        else{
        	for(d=0; d < 4; d++) {
	        	x = i + dirX[d];
	        	y = j + dirY[d];
	            int enemy = findUnitAt(unit, x, y, 2);
	            if(enemy != -1) {
	            	return new int[]{x, y, enemy};
	            }
        	}
        }
        return null;
    }

	/**
	 * The same scan as findAttackSlot, but the enemy must also pass hasNoMoves.
	 */
	private int[] findAttackTarget(short[] unit, Vector cells) {
        for(int i=0; i<cells.size(); i++) {
        	int[] cell = (int[])cells.elementAt(i);
        	if(usesDiagonals(unit)) {
        		for (int d = 0; d < 8; ++d) {
        			int enemy = findUnitAt(unit, cell[0] + offsetX8[d], cell[1] + offsetY8[d], 2);
        			int friend = findUnitAt(unit, cell[0], cell[1], 0);
                    if(enemy != -1 && friend == -1) {
                    	if(hasNoMoves(unit, (short[])units.elementAt(enemy))) {
                    		return new int[]{cell[0], cell[1], enemy};
                    	}
                    }
        		}
        	}
        	else {
        		for (int d = 0; d < 4; ++d) {
        			int enemy = findUnitAt(unit, cell[0]+dirX[d], cell[1]+dirY[d], 2);
        			int friend = findUnitAt(unit, cell[0], cell[1], 0);
                    if(enemy != -1 && friend == -1) {
                    	if(hasNoMoves(unit, (short[])units.elementAt(enemy))) {
                        	return new int[]{cell[0], cell[1], enemy};
                    	}
                    }
        		}
        	}
        }
        return null;
	}

	/**
	 * Uses the same type test as usesDiagonals: eight neighbours for types 2, 7 and 14, four for
	 * the rest.
	 */
	private Vector adjacentCells(short[] unit) {
        Vector cells = new Vector();
        if(unit[typeIndex] == 7 || unit[typeIndex] == 14 || unit[typeIndex] == 2) {
        	for(int d=0; d < 8; d++) {
        		cells.addElement(new int[]{offsetX8[d] + unit[posXIndex], offsetY8[d] + unit[posYIndex]});
        	}
        }
        else {
        	for(int d=0; d < 4; d++) {
        		cells.addElement(new int[]{dirX[d] + unit[posXIndex], dirY[d] + unit[posYIndex]});
        	}
        }
        return cells;
    }

	private boolean usesDiagonals(short[] unit) {
        return unit[typeIndex] == 7 || unit[typeIndex] == 14 || unit[typeIndex] == 2;
    }

	/**
	 * Finds the free, unblocked cell closest to this unit, by squared distance, beside any living
	 * unit of another side. Returns {x, y, index of that unit in units}, or null. A tie keeps the
	 * first found.
	 */
	private int[] findNearestFreeCell(short[] unit) {
        int[] result = null;
        int bestDist = Integer.MAX_VALUE;
        
        for (int index = 0; index < units.size(); index++) {
        	short[] other = (short[])units.elementAt(index);
            if (unit[sideIndex] != other[sideIndex] && other[stateIndex] != 19) {
            	if(usesDiagonals(unit)) {
            		for(int i=0; i<8; ++i) {
            			if(findUnitAt(unit, other[posXIndex] + offsetX8[i], other[posYIndex] + offsetY8[i], 0) == -1) {
                    		if (!isBlocked(other[posXIndex] + offsetX8[i], other[posYIndex] + offsetY8[i])) {
                    			int d = squaredDistance(unit[posXIndex], unit[posYIndex], other[posXIndex] + offsetX8[i], other[posYIndex] + offsetY8[i]);
                    			if(d < bestDist) {
									result = new int[]{other[posXIndex]+offsetX8[i], other[posYIndex]+offsetY8[i], index};
                    				bestDist = d;
                    			}
                    		}
            			}
                    }
            	}
            	else {
                    for (int k = 0; k < 4; ++k) {
                    	if(findUnitAt(unit, other[posXIndex] + dirX[k], other[posYIndex] + dirY[k], 0) == -1) {
                    		if (!isBlocked(other[posXIndex] + dirX[k], other[posYIndex] + dirY[k])) {
                    			int d = squaredDistance(unit[posXIndex], unit[posYIndex], other[posXIndex] + dirX[k], other[posYIndex] + dirY[k]);
                    			if(d < bestDist) {
									result = new int[]{other[posXIndex]+dirX[k], other[posYIndex]+dirY[k], index};
                    				bestDist = d;
                    			}
                    		}
                    	}
                    }
            	}
            }
        }
        return result;
 	}

	private boolean isLandUnit(short[] unit) {
        return unit[typeIndex] != 6 && unit[typeIndex] != 7 && unit[typeIndex] != 13 && unit[typeIndex] != 14;
    }

    /**
     * True when the defender's points are below the attacker's costTable entry, taken from
     * [level][type][0].
     */
    private boolean hasNoMoves(short[] attacker, short[] defender) {
        return defender[pointsIndex] - GameData.costTable[attacker[levelIndex]][attacker[typeIndex]][0] < 0;
    }

    /**
     * Flat x,y pairs. 0 gives the centre only. 1 gives the four neighbours without the centre. 2
     * gives all 13 cells within Manhattan distance 2, centre included. 3 gives the 24 cells within
     * distance 3, centre left out. Any other value gives null.
     */
    private static int[] rangeOffsets(int aType) {
        if (aType == 0) {
            return new int[]{0, 0};
        }
        if (aType == 1) {
            return new int[]{-1,0, 0,-1, 1,0, 0,1};
        }
        if (aType == 2) {
            return new int[]{ 0, 2, -1, 1, 0, 1, 1, 1, -2, 0, -1, 0, 0, 0, 1, 0, 2, 0, -1, -1, 0, -1, 1, -1, 0, -2 };
        }
        if (aType == 3) {
            return new int[]{ 
            		 0, 3, -1, 2, 0, 2, 1, 2,
                    -2, 1, -1, 1, 0, 1, 1, 1, 2, 1,
                    -3, 0, -2, 0, -1, 0, 1, 0, 2, 0, 3, 0, 
                    0,  -3,
                    -1, -2, 0, -2, 1, -2,
                    -2, -1, -1, -1, 0, -1, 1, -1, 2, -1 
                    };
        }
        return null;
    }
    
    // Collects every cell reachable from (aX, aY) with the given movement points,
    // each entry holding x, y and the points left there.
    private Vector findPath(short[] anUnit, int aX, int aY, int aCost, 
    		boolean aIgnoreObjects, boolean aIgnoreTerrain) {
    	// Entries are {x, y, points left}. The start cell is included with the full aCost. Cells
    	// are expanded in the order they were added.
    	Vector list = new Vector();
    	list.addElement(new int[]{aX, aY, aCost});
        int lastIndex = 0;
        for(int i=0; i<=lastIndex; i++) {
        	int[] position = (int[])list.elementAt(i);
        	for(int e=0; e<4; e++) {
        		int n = position[0] + this.dirX[e];
                int m = position[1] + this.dirY[e];
                // Each step costs 2 onto terrain 3 and 1 elsewhere. Every step costs 1 when
                // aIgnoreTerrain is set.
                int cost = position[2] - this.terrainCost(n, m, aIgnoreTerrain);

                // x looks in the entries still waiting (i+1 to lastIndex). y looks in those
                // already expanded (0 to i).
                int x = indexOfPointAfter(n, m, i, lastIndex, list);
                int y = indexOfPoint(n, m, i, list);
                if(!aIgnoreTerrain && isBlocked(n,m)) {
                	continue;
                }
                if(!aIgnoreObjects && findUnitAt(anUnit, n, m, 2) != -1) {
                	continue;
                }
                // A step that would leave negative points is dropped, and so is any cell already
                // expanded. A waiting duplicate keeps the lower of its two values and is not added
                // again.
                if(cost >= 0 && y <= -1) {
                    if(x > -1) {
                        int[] o = (int[])list.elementAt(x);
                        if(cost < o[2]) {
                            o[2] = cost;
                        }
                    }
                    else {
                    	lastIndex += 1;
                        list.addElement(new int[]{n, m, cost});
                    }
                }
        	}
        }
        return list;
    }

    private int terrainCost(int x, int y, boolean ignoreTerrain) {
    	if(ignoreTerrain)
    		return 1;
    	if(spriteBank.terrainAt(1, x, y) == 3) {
    		return 2;
    	}
        return 1;
    }

    /**
     * Terrain layer 1 values 2 and -127 both block.
     */
    private boolean isBlocked(int x, int y) {
        return spriteBank.terrainAt(1, x, y) == 2 || spriteBank.terrainAt(1, x, y) == -127;
    }

    // Mode 0: any other unit, 1 and 3: a unit of the same side, 2: a unit of another side.
    private int findUnitAt(short[] filter, int aX, int aY, int aMode) {
    	for(int i=0; i<units.size(); i++) {
            short[] unit = (short[])units.elementAt(i);
            if(unit[stateIndex] != 19) {
            	if(aMode == 3 || filter == null || unit[idIndex] != filter[idIndex])
                	if(aX == unit[posXIndex] && aY == unit[posYIndex]) {
                        switch (aMode) {
                            default: {
                                break;
                            }
                            case 3: {
                                if (filter[sideIndex] == unit[sideIndex]) {
                                    return i;
                                }
                                break;
                            }
                            case 1: {
                                if (filter[sideIndex] == unit[sideIndex]) {
                                    return i;
                                }
                                break;
                            }
                            case 2: {
                                if (filter[sideIndex] != unit[sideIndex]) {
                                    return i;
                                }
                                break;
                            }
                            case 0: {
                                return i;
                            }
                        }
                    }
            }
    	}
    	return -1;
    }

    /**
     * The bound x2 is inclusive.
     */
    private static int indexOfPoint(int x, int y, int x2, Vector points) {
    	for(int i=0; i<=x2; i++) {
    		int[] point = (int[])points.elementAt(i);
        	if(point[0] == x && point[1] == y)
        		return i;
    	}
        return -1;
    }

    private static int indexOfPointAfter(int x, int y, int i, int j, Vector points) {
    	for(int a=i+1; a<=j; a++) {
    		int[] point = (int[])points.elementAt(a);
        	if(point[0] == x && point[1] == y)
        		return a;
    	}
        return -1;
    }
    
    private void drawUnitSprite(Graphics graphics, int column, int row, int spriteFrame) {
        // Cell position minus scroll. Column 3 with 16-pixel cells and a scroll of 10 draws at x
        // 38.
        final int x = column * GameData.cellSize[0] - spriteBank.scrollOffset[0];
        final int y = row * GameData.cellSize[1] - spriteBank.scrollOffset[1];
        short[] box = createBox(24, spriteFrame, 1);
        this.scene.drawSprite(graphics, box, x, y);
    }

    private Vector randomWalk(short[] anUnit, Vector path) {
    	Vector chain_result = new Vector();
        int x = anUnit[posXIndex];
        int y = anUnit[posYIndex];
        if (probeAround(anUnit, anUnit[posXIndex], anUnit[posYIndex])) {
            return null;
        }
        chain_result.addElement(new int[]{x,y});
        int k = 10;
        // Steps are taken at random, and position keeps moving even off the path. Only landings on
        // cells in path are recorded and counted, until 10 are recorded.
        while(k > 0) {
        	int dir = Resources.randomBelow(4);
        	x += dirX[dir];
        	y += dirY[dir];
        	
        	if(indexOfPointInList(path, new int[]{x,y}) != -1) {
        		chain_result.addElement(new int[]{x,y});
        		k--;
        	}
        }
        // The recorded cells are reversed, so the last step comes first and the start position
        // last.
        Vector result = new Vector();
        for(int n=chain_result.size()-1; n>=0; n--) {
        	result.addElement(chain_result.elementAt(n));
        }
        return result;
    }
    
    /**
     * A* search over four-way steps. Each node is {x, y, parent index, estimated total, cost so
     * far, state}, with state 0 open and -1 closed. The estimate is the squared distance to the
     * target. Returns the route target first, start last, or null.
     */
    private Vector findShortestPath(short[] anUnit, int startX, int startY, int aX, int aY, int aDepth, boolean ignoreStart){
    	if(startX == aX && startY == aY) {
    		return null;
    	}
    	// When ignoreStart is false, an occupied target fails at once.
    	if(!ignoreStart && this.findUnitAt(anUnit, aX, aY, 0) != -1) {
    		return null;
    	}
    	
    	Vector results = new Vector();
    	int[] start;
    	(start = new int[6])[0] = startX;
    	start[1] = startY;
    	start[3] = squaredDistance(startX, startY, aX, aY);
    	start[4] = 0;
    	start[5] = 0;
    	start[2] = 0;
    	results.addElement(start);
    	
    	while(true) {
    		
    		// find the open point with the smallest estimated total cost from
    		// the start point to the target point
        	int scan=0; 
        	int bestIndex=-1; 
        	int[] point=null;
    		int bestCost = Integer.MAX_VALUE;
    		while(scan < results.size()) {
        		if((point=(int[])results.elementAt(scan))[5] == 0) {
        			int a = point[3];
        			if(a < bestCost) {
        				bestCost = a;
        				bestIndex = scan;
        			}
        		}
        		++scan;
        	}
        	if(bestIndex == -1) {
        		break;
        	}
        	
        	// set the chosen point to used
        	(point=(int[])results.elementAt(bestIndex))[5] = -1;

            // check all points in the four directions
        	for(int i=0; i<4; i++) {
        		int x = point[0] + dirX[i];
    			int y = point[1] + dirY[i];
    			
        		if(!isBlocked(x, y) &&
    				(ignoreStart || (x == aX && y == aY) || findUnitAt(anUnit, x, y, 0) == -1)) {
        			int s = -1;
        			boolean flag = false;
        			// skip the point if it has already been used
        			int a = 0;
    	            while (a < results.size()) {
    	            	int[] n2 = null;
    	            	if((n2=(int[])results.elementAt(a))[0] == x){
    	            		if(n2[1] == y && n2[5] == -1) {
    	            			flag = true;
    	            			break;
    	            		}
    	            	}
    	                ++a;
    	            }
    	            if(flag) {
    	            	continue;
    	            }
    	            
	            	// check if the point has already been added
    	            a = 0;
    	            while (a < results.size()) {
    	            	int[] n2 = null;
    	            	if((n2=(int[])results.elementAt(a))[0] == x){
    	            		if(n2[1] == y && n2[5] == 0) {
    	            			s = a;
    	            			break;
    	            		}
    	            	}
    	                ++a;
    	            }
    	            if(s != -1) {
    	            	// if the cost of the new route to this point is
    	            	// smaller than the cost of an existing route to it,
    	            	// set it the cheaper route
    	            	int[] existing = (int[])results.elementAt(s);
						int b = point[4] + adjacencyType(point[0], point[1], x, y);
    					if(b < existing[4]) {
    						// The heuristic part of the estimate is kept while the cost so far is
    						// lowered. With an estimate of 30 and a cost of 4, a new cost of 3
    						// gives 29.
    						int heuristic = existing[3] - existing[4];
    						existing[4] = b;
    						existing[2] = bestIndex;
    						existing[3] = b + heuristic;
    					}
    					continue;
    	            }
    	            else {
    	            	// add the new point to the result array
    	            	int[] node;
    	            	(node=new int[6])[0] = x;
    					node[1] = y;
    					node[2] = bestIndex;
        	            node[4] = adjacencyType(point[0], point[1], x, y) + point[4];
    		            node[3] = node[4] + squaredDistance(x, y, aX, aY);
    		            node[5] = 0;
    		            results.addElement(node);
    		            
    		            // has the result array become too large?
    		            if(results.size() > aDepth) {
    		            	return null;
    		            }
    		            
    		            // has the target been found yet?
    		            if(x == aX && y == aY) {
    		            	Vector rublic_result = new Vector();
    	        			int[] point_ = new int[2];
    	        			point_[0] = node[0];
    	        			point_[1] = node[1];
    	        			rublic_result.addElement(point_);

    	        			// The walk back follows parent indices until it reaches the start
    	        			// coordinates. The start node is its own parent at index 0, so it ends
    	        			// there.
    	        			int parent = node[2];
    	        			while(true) {
    	        				if((point_[0] == startX && point_[1] == startY)) {
    	        					break;
    	        				}
    	        				node = (int[])results.elementAt(parent);
    	        				point_ = new int[2];
    	        				point_[0] = node[0];
    	        				point_[1] = node[1];
    	        				rublic_result.addElement(point_);
    	        				parent = node[2];
    	        			}
    	        			return rublic_result;
    		            }
    	            }
        		}
        	}
    	}
    	return null;
    }
   
    
    /**
     * Returns -1 for cells more than one apart on either axis, 1 for an orthogonal neighbour and 2
     * otherwise. The same cell also gives 2.
     */
    private static int adjacencyType(int x, int y, int x2, int y2) {
    	if(x - x2 > 1 || x - x2 < -1 || 
    			y - y2 > 1 || y - y2 < -1)
    		return -1;
    	if((x==x2 && y!=y2) || (x!=x2 && y==y2))
    		return 1;
    	return 2;
    }

    /**
     * No square root is taken. From (0,0) to (3,4) gives 25.
     */
    private static int squaredDistance(int x, int y, int x2, int y2) {
        final int b = x - x2;
        final int c = y - y2;
        return b * b + c * c;
    }

    private static short indexOfValue(short[] arr, int val) {
    	for(short i=0; i<arr.length; i++) {
    		if(val == arr[i])
    			return i;
    	}
    	return -1;
    }
    
    private static short indexOfPointInList(Vector array, int[] point) {
    	for(short i=0; i<array.size(); i++) {
    		int[] element = (int[])array.elementAt(i);
    		if(element[0] == point[0] && element[1] == point[1]) {
    			return i;
    		}
    	}
    	return -1;
    }

    /**
     * Compares elements 0 and 1 of each short[], not the position fields used elsewhere.
     */
    private static short indexOfUnitAt(Vector array, int x, int y) {
    	for(short i=0; i<array.size(); i++) {
    		short[] element = (short[])array.elementAt(i);
    		if(element[0] == x && element[1] == y) {
    			return i;
    		}
    	}
    	return -1;
    }

    private static short indexOfFirstWithX(Vector array, int x) {
    	for(short i=0; i<array.size(); i++) {
    		short[] element = (short[])array.elementAt(i);
    		if(element[0] == x) {
    			return i;
    		}
    	}
    	return -1;
    }
}
