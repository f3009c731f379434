/*
 * Decides where the local video view and each remote video view sit inside a rectangle, and tracks
 * which remote view controls belong to which peer. Remote controls are kept per peer in a map that
 * is guarded by a lock, with the newest control first. The public add, remove, set and unset
 * methods check their arguments and then pass the work to the subclass's runOnUIThread. The
 * UI-side methods update the map, call addToContainer or removeFromContainer, and then call
 * doLayout, which runs the subclass's applyLayout and fires the completion callback. getLayout
 * chooses a strategy from the remote count and mode, builds frames from the inherited preset
 * values, mirrors them for the layout origin and raises onLayout.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.icelink.UnhandledExceptionArgs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Extends LayoutPreset, so every super.getX call below reads this object's own preset fields. The
 * calculate methods also write default percentages back into those fields.
 */
public abstract class BaseLayoutManager extends LayoutPreset
{
    /**
     * Assigned only by setLocalVideoControlUI and cleared only by unsetLocalVideoControlUI. While
     * it is non-null, setLocalVideoControl refuses a second control.
     */
    private Object _localVideoControl;
    
    /**
     * Maps each peer ID to its controls, with index 0 the newest and the last index the oldest.
     * Each change stores a fresh array instead of editing the existing one in place.
     */
    private HashMap<String, Object[]> _remoteVideoControlsTable =
        new HashMap<String, Object[]>();
        
    /**
     * Guards the map and every batch loop that nests single add or remove calls. Java monitors are
     * reentrant, so those nested synchronized blocks do not deadlock.
     */
    private Object _remoteVideoControlsLock =
        new Object();
        
    /**
     * Read by getLayout, which passes it to transformFrame to mirror every computed frame.
     */
    private LayoutOrigin _layoutOrigin;
    
    /**
     * Passing null makes the other constructor fall back to the FaceTime-style preset returned by
     * LayoutPreset.getFacetime.
     */
    public BaseLayoutManager()
    {
    	this((LayoutPreset)null);
    }

	public BaseLayoutManager(LayoutPreset preset)
	{
		LayoutPreset actualPreset = preset == null ? LayoutPreset.getFacetime() : preset;
		// Copies the preset's values into this object, which is itself a LayoutPreset. Later
		// preset changes therefore affect this manager only through its own fields.
		actualPreset.copyToPreset(this);		
		// TopLeft is the one origin for which transformFrame flips neither axis.
		setLayoutOrigin(LayoutOrigin.TopLeft);
	}    
	
	/**
	 * True only while a batch UI method is looping. The single add and remove methods check it so
	 * that only one doLayout runs for the whole batch.
	 */
	private boolean _inBatch = false;
	
    /**
     * Logs a warning and returns false when either argument is null. Otherwise it schedules the
     * work and returns true, even when runOnUIThread threw and the error was only logged. Whether
     * the control is already placed when this returns depends on how the subclass runs the action.
     */
    public boolean addRemoteVideoControl(final String peerId, final Object remoteVideoControl)
    {
        boolean added = false;
        
        if (peerId == null)
        {
            Log.warn("Could not add remote video control. The peer ID cannot be null.");
        }
        else if (remoteVideoControl == null)
        {
            Log.warn("Could not add remote video control. The remote video control cannot be null.");
        }
        else        
        {
            try
            {
                // The two values travel as the action's arguments as plain Objects, and are cast
                // back to their real types inside invoke.
                runOnUIThread(new DoubleAction<Object, Object>(this){public void invoke(Object peerId, Object remoteVideoControl) throws Exception 
                {
                    addRemoteVideoControlUI((String)peerId, remoteVideoControl);
                }},
                peerId, 
                remoteVideoControl);
            }
            catch (Exception ex)
            {
                Log.error("Could not add remote video control.", ex);
            }

            added = true;
        }
        
        return added;
    }

    /**
     * Requires two non-null arrays of equal length, or it returns false. Two empty arrays pass the
     * checks, and the UI side then adds nothing but still calls doLayout once.
     */
    public boolean addRemoteVideoControls(final String[] peerIds, final Object[] remoteVideoControls)
    {
        boolean added = false;

        if (peerIds == null)
        {
            Log.warn("Could not add remote video controls. The peer IDs cannot be null.");
        }
        else if (remoteVideoControls == null)
        {
            Log.warn("Could not add remote video controls. The remote video controls cannot be null.");
        }
        else if (ArrayExtensions.getLength(peerIds) != ArrayExtensions.getLength(remoteVideoControls))
        {
            Log.warn("Could not add remote video controls. The number of peer IDs and remote video controls must match.");
        }
        else
        {
            try
            {
                runOnUIThread(new DoubleAction<Object, Object>(this){public void invoke(Object peerIds, Object remoteVideoControls) throws Exception 
                {
                    addRemoteVideoControlsUI((String[])peerIds, (Object[])remoteVideoControls);
                }},
                peerIds,
                remoteVideoControls);
            }
            catch (Exception ex)
            {
                Log.error("Could not add remote video controls.", ex);
            }
        
            added = true;            
        }
        
        return added;
    }
    
    /**
     * Holds the lock for the whole loop and sets _inBatch so that each nested
     * addRemoteVideoControlUI skips its own layout. A single doLayout runs once every item is in.
     */
    final void addRemoteVideoControlsUI(String[] peerIds, Object[] remoteVideoControls) throws Exception 
    {
        synchronized (_remoteVideoControlsLock)
        {
            _inBatch = true;
            
            // The loop length comes from peerIds, so remoteVideoControls must be at least as long.
            // The public caller checks that the two lengths are equal.
            for (var i = 0; i < ArrayExtensions.getLength(peerIds); i++)
            {
                addRemoteVideoControlUI(peerIds[i], remoteVideoControls[i]);
            }
            
            _inBatch = false;
            doLayout();
        }
    }
    
    /**
     * Puts the new control at the front, then appends the peer's existing controls. With [B, A]
     * stored, adding C stores [C, B, A]. Nothing checks for duplicates, so adding the same object
     * twice lists it twice.
     */
    final void addRemoteVideoControlUI(String peerId, Object remoteVideoControl) throws Exception
    {
        synchronized (_remoteVideoControlsLock)
        {
            var newRemoteVideoControls = new ArrayList<Object>();
            newRemoteVideoControls.add(remoteVideoControl);
            // Returns null for a peer that is not yet known, and in that case the new list holds
            // only the new control.
            var oldRemoteVideoControls = getRemoteVideoControlsInternal(peerId);
            
            if (oldRemoteVideoControls != null)
            {
                ArrayListExtensions.addRange(newRemoteVideoControls, oldRemoteVideoControls);
            }
            
            // The control is added to the subclass container before the map changes, so the layout
            // that follows sees both.
            addToContainer(remoteVideoControl);
            // Replaces the peer's entry with a new array. The array returned earlier by
            // getRemoteVideoControlsInternal is never modified.
            HashMapExtensions.getItem(_remoteVideoControlsTable).put(peerId, newRemoteVideoControls.toArray(new Object[0]));

            if (!_inBatch)
            {
                doLayout();
            }
        }
    }

    /**
     * Sizes and places the local block for Block mode. Each size is a pixel value when it is above
     * zero, or otherwise a fraction of the layout. Margins follow the same rule and go back
     * through the holders, but they are not added to this frame's own position. For example, width
     * 800 with percent 0.25 gives 200, and Center alignment then gives x = (800 - 200) / 2 = 300.
     */
    private LayoutFrame calculateBlockFrame(int layoutWidth, int layoutHeight, IntegerHolder marginXHolder, IntegerHolder marginYHolder)
    {
        int localBlockWidth;
        int localBlockHeight;

        // When neither a pixel width nor a percentage is set, 0.25 is written into the preset
        // itself. Later calls and other modes then see that value.
        if ((super.getBlockWidth() == 0) &&
            (super.getBlockWidthPercent() == 0))
        {
            super.setBlockWidthPercent(0.25);
        }

        if ((super.getBlockHeight() == 0) &&
            (super.getBlockHeightPercent() == 0))
        {                
            super.setBlockHeightPercent(0.25);
        }

        // A positive pixel value wins over the percentage when both are set.
        if (super.getBlockWidth() > 0)
        {
            localBlockWidth = super.getBlockWidth();
        }
        else
        {
            // The int cast truncates, so 801 * 0.25 = 200.25 becomes 200.
            localBlockWidth = (int)(layoutWidth * super.getBlockWidthPercent());
        }

        if (super.getBlockHeight() > 0)
        {
            localBlockHeight = super.getBlockHeight();
        }
        else
        {
            localBlockHeight = (int)(layoutHeight * super.getBlockHeightPercent());
        }

        int blockMarginX;
        int blockMarginY;

        // Margins have no default. With no pixel value and a zero percentage, the margin is 0.
        if (super.getBlockMarginX() > 0)
        {
            blockMarginX = super.getBlockMarginX();
        }
        else
        {
            blockMarginX = (int)(layoutWidth * super.getBlockMarginXPercent());
        }

        if (super.getBlockMarginY() > 0)
        {
            blockMarginY = super.getBlockMarginY();
        }
        else
        {
            blockMarginY = (int)(layoutHeight * super.getBlockMarginYPercent());
        }

        marginXHolder.setValue(blockMarginX);
        marginYHolder.setValue(blockMarginY);

        // Stays 0 for the left alignments (TopLeft, Left and BottomLeft), putting the block on the
        // left edge.
        int localFrameX = 0;

        if (super.getAlignment() == LayoutAlignment.Top ||
            super.getAlignment() == LayoutAlignment.Center ||
            super.getAlignment() == LayoutAlignment.Bottom)
        {
            localFrameX = divideByTwo(layoutWidth - localBlockWidth);
        }
        else if (super.getAlignment() == LayoutAlignment.TopRight ||
            super.getAlignment() == LayoutAlignment.Right ||
            super.getAlignment() == LayoutAlignment.BottomRight)
        {
            localFrameX = layoutWidth - localBlockWidth;
        }

        // Stays 0 for the top alignments (TopLeft, Top and TopRight).
        int localFrameY = 0;

        if (super.getAlignment() == LayoutAlignment.Left ||
            super.getAlignment() == LayoutAlignment.Center ||
            super.getAlignment() == LayoutAlignment.Right)
        {
            localFrameY = divideByTwo(layoutHeight - localBlockHeight);
        }
        else if (super.getAlignment() == LayoutAlignment.BottomLeft ||
            super.getAlignment() == LayoutAlignment.Bottom ||
            super.getAlignment() == LayoutAlignment.BottomRight)
        {
            localFrameY = layoutHeight - localBlockHeight;
        }

        var localFrame = new LayoutFrame(
            localFrameX,
            localFrameY,
            localBlockWidth,
            localBlockHeight);

        return localFrame;
    }

    /**
     * Covers the whole area from the origin. It is used for the local view when remotes float.
     */
    private LayoutFrame calculateFillFrame(int layoutWidth, int layoutHeight)
    {
        return new LayoutFrame(
            0,
            0,
            layoutWidth,
            layoutHeight);
    }

    /**
     * Reuses the multi-frame path with a count of 1 and returns its only element, so one float
     * gets the same sizing, margin and alignment rules as a group.
     */
    private LayoutFrame calculateFloatFrame(int layoutWidth, int layoutHeight)
    {
        return calculateFloatFrames(
            layoutWidth,
            layoutHeight,
            1)[0];
    }

    /**
     * Works out one float's size in the same way as the block size, stretches it along the
     * direction by remoteCount, grids the remotes inside that strip, and moves the strip as a
     * group by alignment and margin. For example, 1000x600 with 0.25 gives 250x150 per float.
     * Horizontal with 3 remotes makes a 750x150 strip.
     */
    private LayoutFrame[] calculateFloatFrames(int layoutWidth, int layoutHeight, int remoteCount)
    {
        int floatWidth;
        int floatHeight;

        if ((super.getFloatWidth() == 0) &&
            (super.getFloatWidthPercent() == 0))
        {
            super.setFloatWidthPercent(0.25);
        }

        if ((super.getFloatHeight() == 0) &&
            (super.getFloatHeightPercent() == 0))
        {
            super.setFloatHeightPercent(0.25);
        }

        if (super.getFloatWidth() > 0)
        {
            floatWidth = super.getFloatWidth();
        }
        else
        {
            floatWidth = (int)(layoutWidth * super.getFloatWidthPercent());
        }

        if (super.getFloatHeight() > 0)
        {
            floatHeight = super.getFloatHeight();
        }
        else
        {
            floatHeight = (int)(layoutHeight * super.getFloatHeightPercent());
        }

        int floatMarginX;
        int floatMarginY;

        if (super.getFloatMarginX() > 0)
        {
            floatMarginX = super.getFloatMarginX();
        }
        else
        {
            floatMarginX = (int)(layoutWidth * super.getFloatMarginXPercent());
        }

        if (super.getFloatMarginY() > 0)
        {
            floatMarginY = super.getFloatMarginY();
        }
        else
        {
            floatMarginY = (int)(layoutHeight * super.getFloatMarginYPercent());
        }

        if (Global.equals(super.getDirection(), LayoutDirection.Horizontal))
        {
            // Caps the strip at the layout size. Five 250-wide floats in a 1000-wide layout give
            // min(1000, 1250) = 1000, so each cell shrinks instead of overflowing.
            floatWidth = MathAssistant.min(layoutWidth, floatWidth * remoteCount);
        }
        else
        {
            floatHeight = MathAssistant.min(layoutHeight, floatHeight * remoteCount);
        }

        // The strip is gridded at root (0, 0), so the alignment loops below only need to add one
        // offset to every frame.
        var localRemoteFrames = calculateInlineFrames(
            floatWidth,
            floatHeight,
            remoteCount,
            0,
            0);

        // Vertical placement: top alignments move the strip down by the margin, and middle
        // alignments center the strip in the leftover height without using the margin. Bottom
        // alignments keep the margin between the strip and the bottom edge.
        if (super.getAlignment() == LayoutAlignment.TopLeft ||
            super.getAlignment() == LayoutAlignment.Top ||
            super.getAlignment() == LayoutAlignment.TopRight)
        {
            for (var localRemoteFrame : localRemoteFrames)
            {
                localRemoteFrame.setY(localRemoteFrame.getY() + floatMarginY);
            }
        }
        else if (super.getAlignment() == LayoutAlignment.Left ||
            super.getAlignment() == LayoutAlignment.Center ||
            super.getAlignment() == LayoutAlignment.Right)
        {
            for (var localRemoteFrame : localRemoteFrames)
            {
                localRemoteFrame.setY(localRemoteFrame.getY() + divideByTwo(layoutHeight - floatHeight));
            }
        }
        else if (super.getAlignment() == LayoutAlignment.BottomLeft ||
            super.getAlignment() == LayoutAlignment.Bottom ||
            super.getAlignment() == LayoutAlignment.BottomRight)
        {
            for (var localRemoteFrame : localRemoteFrames)
            {
                // With layoutHeight 600, floatHeight 150 and margin 10, every frame moves down by
                // 600 - 150 - 10 = 440.
                localRemoteFrame.setY(localRemoteFrame.getY() + layoutHeight - floatHeight - floatMarginY);
            }
        }

        // Horizontal placement follows the same three-way rule, with floatMarginX and layoutWidth
        // in place of the vertical values.
        if (super.getAlignment() == LayoutAlignment.TopLeft ||
            super.getAlignment() == LayoutAlignment.Left ||
            super.getAlignment() == LayoutAlignment.BottomLeft)
        {
            for (var localFrame : localRemoteFrames)
            {
                localFrame.setX(localFrame.getX() + floatMarginX);
            }
        }
        else if (super.getAlignment() == LayoutAlignment.Top ||
            super.getAlignment() == LayoutAlignment.Center ||
            super.getAlignment() == LayoutAlignment.Bottom)
        {
            for (var localFrame : localRemoteFrames)
            {
                localFrame.setX(localFrame.getX() + divideByTwo(layoutWidth - floatWidth));
            }
        }
        else if (super.getAlignment() == LayoutAlignment.TopRight ||
            super.getAlignment() == LayoutAlignment.Right ||
            super.getAlignment() == LayoutAlignment.BottomRight)
        {
            for (var localFrame : localRemoteFrames)
            {
                localFrame.setX(localFrame.getX() + layoutWidth - floatWidth - floatMarginX);
            }
        }

        return localRemoteFrames;
    }

    /**
     * Shrinks one grid cell by the inline margin and moves its corner back by half the margin. The
     * caller starts cells half a margin in, so the corner lands back on the cell's true start. For
     * example, with margin 10 a cell at x 5 and 105 wide becomes x 0 and 95 wide.
     */
    private LayoutFrame calculateInlineFrame(int localFrameX, int localFrameY, int localFrameWidth, int localFrameHeight)
    {
        // divideByTwo floors, so an odd margin such as 7 gives 3. The frame then loses 7 pixels of
        // width but is shifted back by only 3.
        int halfMarginXY = divideByTwo(super.getInlineMargin());
        int inlineWidth = localFrameWidth - super.getInlineMargin();
        int inlineHeight = localFrameHeight - super.getInlineMargin();

        return new LayoutFrame(
            localFrameX - halfMarginXY,
            localFrameY - halfMarginXY,
            inlineWidth,
            inlineHeight);
    }

    /**
     * Places remoteCount frames in a grid within the area from (rootX, rootY) of the given size.
     * Horizontal fills row by row and Vertical fills column by column. A final, partly filled row
     * or column is laid out again by a recursive call, so its frames spread over the full span.
     * Frames are returned in filling order.
     */
    private LayoutFrame[] calculateInlineFrames(int layoutWidth, int layoutHeight, int remoteCount, int rootX, int rootY)
    {
        var localRemoteFrames = new ArrayList<LayoutFrame>();

        // Grids the area enlarged by one margin, because each cell later loses one margin. For
        // example, width 200, margin 10 and 2 columns give cells 105 wide, and the frames come out
        // at x 0 and x 105, each 95 wide. Both outer edges are flush and the gap between them is
        // exactly 10.
        var localTable = calculateTable(
            layoutWidth + super.getInlineMargin(),
            layoutHeight + super.getInlineMargin(),
            remoteCount);

        int colCount = localTable.getColumnCount();
        int rowCount = localTable.getRowCount();
        int remoteWidth = localTable.getCellWidth();
        int remoteHeight = localTable.getCellHeight();
        int halfMarginXY = divideByTwo(super.getInlineMargin());

        if (Global.equals(super.getDirection(), LayoutDirection.Horizontal))
        {
            int currRemoteWidthExtra;

            var currCount = 0;
            // The pixels the floored cell height leaves over. Rows with an index below this count
            // are each one pixel taller. Height 100, margin 0 and 3 rows give cells of 33 with 1
            // left over, so row 0 is 34 high.
            var maxRemoteHeight = layoutHeight - (rowCount * remoteHeight) + super.getInlineMargin();
            var currRemoteHeight = rootY + halfMarginXY;

            for (var currRow = 0; currRow < rowCount; currRow++)
            {
                var currRemoteHeightExtra = currRow < maxRemoteHeight ? 1 : 0;
                var currColCount = colCount;

                // The last row takes whatever is left. Five remotes in 3 columns fill 3 in row 0,
                // so the last row gets 5 - 3 = 2.
                if (currRow == rowCount - 1)
                {
                    currColCount = remoteCount - currCount;
                }

                var currRemoteWidth = rootX + halfMarginXY;

                // In a multi-row grid, the last row is handed to a recursive call covering the
                // space from that row down to the bottom. The call builds a fresh grid for just
                // those remotes, so 2 items share the width instead of leaving an empty third
                // cell. Recursion stops once a call's grid has a single row.
                if (currRow == rowCount - 1 && rowCount > 1)
                {
                    // Subtracts the half margin that this call added to the row position, because
                    // the recursive call adds it again at its own root.
                    int subRootY = currRemoteHeight - halfMarginXY;
                    int subLayoutWidth = layoutWidth + rootX;
                    int subLayoutHeight = layoutHeight + rootY - subRootY;
                    int subRootX = currRemoteWidth - halfMarginXY;
                    int subRemoteCount = currColCount;

                    var subRemoteFrames = calculateInlineFrames(
                        subLayoutWidth,
                        subLayoutHeight,
                        subRemoteCount,
                        subRootX,
                        subRootY);

                    ArrayListExtensions.addRange(localRemoteFrames, subRemoteFrames);
                }
                else
                {
                    // Leftover width pixels for this row, computed from this row's column count.
                    // Columns with an index below it get one extra pixel, so the row fills the
                    // area exactly.
                    int maxRemoteWidth = layoutWidth - (currColCount * remoteWidth) + super.getInlineMargin();

                    for (var currCol = 0; currCol < currColCount; currCol++)
                    {
                        // With 2 leftover pixels, columns 0 and 1 each get one extra pixel and
                        // every later column gets none.
                        currRemoteWidthExtra = currCol < maxRemoteWidth ? 1 : 0;

                        var localRemoteFrame = calculateInlineFrame(
                            currRemoteWidth,
                            currRemoteHeight,
                            remoteWidth + currRemoteWidthExtra,
                            remoteHeight + currRemoteHeightExtra);

                        localRemoteFrames.add(localRemoteFrame);

                        // Moves right by the full cell width, including any extra pixel, so the
                        // next cell starts exactly where this one ends.
                        currRemoteWidth += (remoteWidth + currRemoteWidthExtra);

                        currCount++;
                    }
                }

                // Moves down after each row, using the same extra pixel that the row's cells
                // received.
                currRemoteHeight += (remoteHeight + currRemoteHeightExtra);
            }
        }
        else
        {
            // The mirror image of the Horizontal branch: columns take the place of rows and widths
            // take the place of heights throughout.
            int currRemoteHeightExtra;

            var currCount = 0;
            // Leftover width pixels across all columns. Columns with an index below it get one
            // extra pixel.
            var maxRemoteWidth = layoutWidth - (colCount * remoteWidth) + super.getInlineMargin();
            var currRemoteWidth = rootX + halfMarginXY;

            for (var currCol = 0; currCol < colCount; currCol++)
            {
                var currRemoteWidthExtra = currCol < maxRemoteWidth ? 1 : 0;
                var currRowCount = rowCount;

                if (currCol == colCount - 1)
                {
                    // Only the last column can hold fewer remotes. Five remotes with 3 rows per
                    // column leave 5 - 3 = 2 for the second column.
                    currRowCount = remoteCount - currCount;
                }

                var currRemoteHeight = rootY + halfMarginXY;

                // The last column of a multi-column grid is passed to a recursive call, so its
                // remotes spread over the full height.
                if (currCol == colCount - 1 && colCount > 1)
                {
                        int subRootX = currRemoteWidth - halfMarginXY;
                        int subLayoutWidth = layoutWidth + rootX - subRootX;
                        int subLayoutHeight = layoutHeight + rootY;
                        int subRootY = currRemoteHeight - halfMarginXY;
                        int subRemoteCount = currRowCount;

                        var subRemoteFrames = calculateInlineFrames(
                            subLayoutWidth,
                            subLayoutHeight,
                            subRemoteCount,
                            subRootX,
                            subRootY);

                        ArrayListExtensions.addRange(localRemoteFrames, subRemoteFrames);
                }
                else
                {
                    // Leftover height pixels within this column. Rows above this index get one
                    // extra pixel.
                    var maxRemoteHeight = layoutHeight - (currRowCount * remoteHeight) + super.getInlineMargin();

                    for (var currRow = 0; currRow < currRowCount; currRow++)
                    {
                        currRemoteHeightExtra = currRow < maxRemoteHeight ? 1 : 0;

                        var localRemoteFrame = calculateInlineFrame(
                            currRemoteWidth,
                            currRemoteHeight,
                            remoteWidth + currRemoteWidthExtra,
                            remoteHeight + currRemoteHeightExtra);

                        localRemoteFrames.add(localRemoteFrame);

                        currRemoteHeight += (remoteHeight + currRemoteHeightExtra);

                        currCount++;
                    }
                }

                // Moves right by the width this column used, so the next column abuts it.
                currRemoteWidth += (remoteWidth + currRemoteWidthExtra);
            }
        }

        return localRemoteFrames.toArray(new LayoutFrame[0]);
    }

    // Picks the column/row split whose smaller cell edge is the largest.
    private static LayoutTable calculateTable(int layoutWidth, int layoutHeight, int remoteCount)
    {
        // Checks every column count from remoteCount down to 1, with rows = ceil(count / columns).
        // For 400x300 and 3 remotes: 3x1 scores 133.3, 2x2 scores 150 and 1x3 scores 100, so 2
        // columns and 2 rows win. When remoteCount is 0 the loop never runs, and the result is a
        // 1x1 table.
        double suggestedArea = 0;
        double suggestedCols = 1;
        double suggestedRows = 1;

        for (var currCols = remoteCount; currCols >= 1; currCols--)
        {
            double currRows = MathAssistant.ceil((double)remoteCount / (double)currCols);
            double remoteWidth = (double)layoutWidth / (double)currCols;
            double remoteHeight = (double)layoutHeight / (double)currRows;

            double currArea;

            if (remoteWidth < remoteHeight)
            {
                currArea = remoteWidth;
            }
            else
            {
                currArea = remoteHeight;
            }

            // Because the comparison is >= and the loop counts down, ties go to fewer columns.
            // With a zero-size area every score is 0, so 1 column wins.
            if (currArea >= suggestedArea)
            {
                suggestedArea = currArea;
                suggestedCols = currCols;
                suggestedRows = currRows;
            }
        }

        // The cell sizes are floored. Callers give the leftover pixels back one at a time to the
        // first rows or columns.
        int remoteWidth = (int)MathAssistant.floor(layoutWidth / suggestedCols);
        int remoteHeight = (int)MathAssistant.floor(layoutHeight / suggestedRows);

        return new LayoutTable(
            (int)suggestedCols,
            (int)suggestedRows,
            remoteWidth,
            remoteHeight);
    }

    /**
     * Rounds toward negative infinity, not toward zero. For example, -3 gives -2, whereas Java's
     * integer -3 / 2 gives -1. This matters when a difference such as layoutWidth - blockWidth is
     * negative.
     */
    private static int divideByTwo(int value)
    {
        return (int)MathAssistant.floor((double)value / 2.0);
    }

    /**
     * Runs the subclass layout first, then notifies the completion listener. Unlike onLayout in
     * getLayout, an exception from this listener is not caught here.
     */
    public void doLayout()
    {
        applyLayout();

        var onLayoutComplete = getOnLayoutComplete();

        if (onLayoutComplete != null)
        {
            // A fresh args object is built for each call and carries only this manager.
            var layoutCompleteArgs = new LayoutCompleteArgs();
            layoutCompleteArgs.setLayoutManager(this);
            onLayoutComplete.invoke(layoutCompleteArgs);
        }
    }

    /**
     * Places the local block with calculateBlockFrame and grids all remotes in the space the block
     * and its margin leave over. For Center, the remotes split into two groups on either side of
     * the block.
     */
    private Layout getBlockLayout(int layoutWidth, int layoutHeight, int remoteCount)
    {
        var marginXHolder = new IntegerHolder(0);
        var marginYHolder = new IntegerHolder(0);
        var localFrame = calculateBlockFrame(
            layoutWidth,
            layoutHeight,
            marginXHolder,
            marginYHolder);
        int blockMarginX = marginXHolder.getValue();
        int blockMarginY = marginYHolder.getValue();
        var localRemoteFrames = new ArrayList<LayoutFrame>();

        if (Global.equals(super.getAlignment(), LayoutAlignment.Center))
        {
            // The first group gets the floored half and the second gets the rest, so 5 remotes
            // split into 2 and 3. With 1 remote, only the second group is built.
            int localRemoteCount1 = divideByTwo(remoteCount);
            int localRemoteCount2 = remoteCount - localRemoteCount1;
            int localRemoteFrame0Width;
            int localRemoteFrame0Height;

            if (Global.equals(super.getDirection(), LayoutDirection.Vertical))
            {
                // For example, 800 wide with a 200-wide block and a margin of 10 gives 800 - 200 -
                // 10 - 10 = 580 for both side groups together, or 290 each.
                localRemoteFrame0Width = layoutWidth - localFrame.getWidth() - blockMarginX - blockMarginX;
                localRemoteFrame0Height = layoutHeight;
            }
            else
            {                    
                localRemoteFrame0Width = layoutWidth;
                localRemoteFrame0Height = layoutHeight - localFrame.getHeight() - blockMarginY - blockMarginY;
            }

            int localRemoteFrame1X;
            int localRemoteFrame1Y;
            int localRemoteFrame1Width;
            int localRemoteFrame1Height;

            if (Global.equals(super.getDirection(), LayoutDirection.Vertical))
            {
                localRemoteFrame1X = 0;
                localRemoteFrame1Y = 0;
                localRemoteFrame1Width = divideByTwo(localRemoteFrame0Width);
                localRemoteFrame1Height = localRemoteFrame0Height;
            }
            else
            {                    
                localRemoteFrame1X = 0;
                localRemoteFrame1Y = 0;
                localRemoteFrame1Width = localRemoteFrame0Width;
                localRemoteFrame1Height = divideByTwo(localRemoteFrame0Height);
            }

            int localRemoteFrame2X;
            int localRemoteFrame2Y;
            int localRemoteFrame2Width;
            int localRemoteFrame2Height;

            if (Global.equals(super.getDirection(), LayoutDirection.Vertical))
            {
                // Continuing that example: 800 - 580 + 290 = 510. That is the block's right edge
                // at 500 plus its margin of 10, so the two groups mirror each other around the
                // block.
                localRemoteFrame2X = layoutWidth - localRemoteFrame0Width + localRemoteFrame1Width;
                localRemoteFrame2Y = 0;
                localRemoteFrame2Width = localRemoteFrame1Width;
                localRemoteFrame2Height = localRemoteFrame1Height;
            }
            else
            {
                localRemoteFrame2X = 0;
                localRemoteFrame2Y = layoutHeight - localRemoteFrame0Height + localRemoteFrame1Height;
                localRemoteFrame2Width = localRemoteFrame1Width;
                localRemoteFrame2Height = localRemoteFrame1Height;
            }

            // Skips the grid call for an empty group, which happens when there is exactly one
            // remote.
            if (localRemoteCount1 > 0)
            {
                var localRemoteFrames1 = calculateInlineFrames(
                    localRemoteFrame1Width,
                    localRemoteFrame1Height,
                    localRemoteCount1,
                    localRemoteFrame1X,
                    localRemoteFrame1Y);

                ArrayListExtensions.addRange(localRemoteFrames, localRemoteFrames1);
            }

            if (localRemoteCount2 > 0)
            {
                var localRemoteFrames2 = calculateInlineFrames(
                    localRemoteFrame2Width,
                    localRemoteFrame2Height,
                    localRemoteCount2,
                    localRemoteFrame2X,
                    localRemoteFrame2Y);

                ArrayListExtensions.addRange(localRemoteFrames, localRemoteFrames2);
            }
        }
        else
        {
            int localRemoteFrameX = 0;
            int localRemoteFrameY = 0;
            int localRemoteFrameWidth;
            int localRemoteFrameHeight;

            // The block's size plus one margin. It serves as both the space taken from the remote
            // area and the offset for areas that start after the block.
            int localFrameX = blockMarginX + localFrame.getWidth();
            int localFrameY = blockMarginY + localFrame.getHeight();

            // Top puts the block at the top, so the remote area starts below the block and its
            // margin and fills the rest of the height.
            if (Global.equals(super.getAlignment(), LayoutAlignment.Top))
            {
                localRemoteFrameWidth = layoutWidth;
                localRemoteFrameHeight = layoutHeight - localFrameY;
                localRemoteFrameY = localFrameY;
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.Bottom))
            {
                // Bottom keeps the remote area at the top, with the block and its margin taken
                // from the height.
                localRemoteFrameWidth = layoutWidth;
                localRemoteFrameHeight = layoutHeight - localFrameY;

                localRemoteFrameX = 0;
                localRemoteFrameY = 0;
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.Left))
            {
                localRemoteFrameWidth = layoutWidth - localFrameX;
                localRemoteFrameHeight = layoutHeight;
                localRemoteFrameX = localFrameX;
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.Right))
            {
                // Right keeps the remote area at x 0 and takes the block's width and margin away.
                localRemoteFrameWidth = layoutWidth - localFrameX;
                localRemoteFrameHeight = layoutHeight;

                localRemoteFrameX = 0;
                localRemoteFrameY = 0;
            }
            else
            {
                // At corner alignments, the direction decides the side. Vertical puts the remotes
                // beside the block, moved right only for the left corners. Horizontal puts them
                // above or below, moved down only for the top corners.
                if (Global.equals(super.getDirection(), LayoutDirection.Vertical))
                {
                    localRemoteFrameWidth = layoutWidth - localFrameX;
                    localRemoteFrameHeight = layoutHeight;

                    if (Global.equals(super.getAlignment(), LayoutAlignment.TopLeft) ||
                        Global.equals(super.getAlignment(), LayoutAlignment.BottomLeft))
                    {
                        localRemoteFrameX = localFrameX;
                    }
                }
                else
                {
                    localRemoteFrameWidth = layoutWidth;
                    localRemoteFrameHeight = layoutHeight - localFrameY;

                    if (Global.equals(super.getAlignment(), LayoutAlignment.TopLeft) ||
                        Global.equals(super.getAlignment(), LayoutAlignment.TopRight))
                    {
                        localRemoteFrameY = localFrameY;
                    }
                }
            }

            var localRemoteFrames2 = calculateInlineFrames(
                localRemoteFrameWidth,
                localRemoteFrameHeight,
                remoteCount,
                localRemoteFrameX,
                localRemoteFrameY);

            ArrayListExtensions.addRange(localRemoteFrames, localRemoteFrames2);
        }

        // The remote frames keep the order produced by the grid calls, with the first group before
        // the second in Center mode.
        var layout = new Layout();
        layout.setLocalFrame(localFrame);
        layout.setRemoteFrames(localRemoteFrames.toArray(new LayoutFrame[0]));

        return layout;
    }

    /**
     * Returns, in ascending order, the indexes of frames whose Y equals the largest Y. The first
     * pass grows the array by one slot per match, and the second pass fills it.
     */
    private int[] getBottomRowIndexes(LayoutFrame[] localRemoteFrames)
    {
        int localIndex = 0;
        // getYMax reads frames[0], so the input must be non-empty. getInlineLayout always passes
        // at least two frames.
        int yMax = getYMax(localRemoteFrames);
        var localResult = new int[0];

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getY() == yMax)
            {
                localResult = Arrays.copyOf(localResult, localResult.length + 1);
            }
        }

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getY() == yMax)
            {
                localResult[localIndex] = i;
                localIndex++;
            }
        }

        return localResult;
    }

    /**
     * The same two-pass scan as getBottomRowIndexes, but it matches the X value that getXMid picks
     * instead of a Y value.
     */
    private int[] getCenterColumnIndexes(LayoutFrame[] localRemoteFrames)
    {
        int localIndex = 0;
        int xMid = getXMid(localRemoteFrames);
        var localResult = new int[0];

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getX() == xMid)
            {
                localResult = Arrays.copyOf(localResult, localResult.length + 1);
            }
        }

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getX() == xMid)
            {
                localResult[localIndex] = i;
                localIndex++;
            }
        }

        return localResult;
    }

    /**
     * The same two-pass scan, matching the Y value that getYMid picks.
     */
    private int[] getCenterRowIndexes(LayoutFrame[] localRemoteFrames)
    {
        int localIndex = 0;
        int yMid = getYMid(localRemoteFrames);
        var localResult = new int[0];

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getY() == yMid)
            {
                localResult = Arrays.copyOf(localResult, localResult.length + 1);
            }
        }

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getY() == yMid)
            {
                localResult[localIndex] = i;
                localIndex++;
            }
        }

        return localResult;
    }

    /**
     * The local view floats over a full-area grid of remotes. The remote frames start at (0, 0)
     * and are not moved aside for the float.
     */
    private Layout getFloatLocalLayout(int layoutWidth, int layoutHeight, int remoteCount)
    {
        var layout = new Layout();
        layout.setLocalFrame(calculateFloatFrame(layoutWidth, layoutHeight));
        layout.setRemoteFrames(calculateInlineFrames(layoutWidth, layoutHeight, remoteCount, 0, 0));

        return layout;
    }

    /**
     * The local view fills the whole area and the remotes float above it in an aligned strip.
     */
    private Layout getFloatRemoteLayout(int layoutWidth, int layoutHeight, int remoteCount)
    {
        var layout = new Layout();
        layout.setLocalFrame(calculateFillFrame(layoutWidth, layoutHeight));
        var localRemoteFrames = calculateFloatFrames(layoutWidth, layoutHeight, remoteCount);
        layout.setRemoteFrames(localRemoteFrames);

        return layout;
    }

    /**
     * Grids remoteCount + 1 cells, chooses one for the local view by alignment, and gives the rest
     * to the remotes in order. With Top and a top row of [0, 1, 2], divideByTwo(3) = 1 picks the
     * middle cell. A 4-cell row picks index 2, to the right of the midpoint.
     */
    private Layout getInlineLayout(int layoutWidth, int layoutHeight, int remoteCount)
    {
        int localIndex = 0;

        var localRemoteFrames = calculateInlineFrames(
            layoutWidth,
            layoutHeight,
            remoteCount + 1,
            0,
            0);

        // TopLeft keeps index 0. The grid always starts at its root, so the first frame is the
        // top-left cell in both directions.
        if (!Global.equals(super.getAlignment(), LayoutAlignment.TopLeft))
        {
            if (Global.equals(super.getAlignment(), LayoutAlignment.Top))
            {
                localIndex = getTopRowIndexes(localRemoteFrames)
                    [divideByTwo(ArrayExtensions.getLength(getTopRowIndexes(localRemoteFrames)))];
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.TopRight))
            {
                // Horizontal takes the last cell of the top row. Vertical takes the first entry in
                // the right column, which is its top cell because columns are filled from the top
                // down.
                if (Global.equals(super.getDirection(), LayoutDirection.Horizontal))
                {
                    localIndex = getTopRowIndexes(localRemoteFrames)
                        [ArrayExtensions.getLength(getTopRowIndexes(localRemoteFrames)) - 1];
                }
                else
                {
                    localIndex = getRightColumnIndexes(localRemoteFrames)[0];
                }
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.Left))
            {
                localIndex = getLeftColumnIndexes(localRemoteFrames)
                    [divideByTwo(ArrayExtensions.getLength(getLeftColumnIndexes(localRemoteFrames)))];
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.Center))
            {
                // For Center, the direction decides whether the cell is picked from the middle row
                // or from the middle column.
                if (Global.equals(super.getDirection(), LayoutDirection.Horizontal))
                {
                    localIndex = getCenterRowIndexes(localRemoteFrames)
                        [divideByTwo(ArrayExtensions.getLength(getCenterRowIndexes(localRemoteFrames)))];
                }
                else
                {
                    localIndex = getCenterColumnIndexes(localRemoteFrames)
                        [divideByTwo(ArrayExtensions.getLength(getCenterColumnIndexes(localRemoteFrames)))];
                }
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.Right))
            {
                localIndex = getRightColumnIndexes(localRemoteFrames)
                    [divideByTwo(ArrayExtensions.getLength(getRightColumnIndexes(localRemoteFrames)))];
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.BottomLeft))
            {
                // Horizontal takes the first cell of the bottom row. Vertical takes the last entry
                // of the left column, which is its lowest cell.
                if (Global.equals(super.getDirection(), LayoutDirection.Horizontal))
                {
                    localIndex = getBottomRowIndexes(localRemoteFrames)[0];
                }
                else
                {
                    localIndex = getLeftColumnIndexes(localRemoteFrames)
                        [ArrayExtensions.getLength(getLeftColumnIndexes(localRemoteFrames)) - 1];
                }
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.Bottom))
            {
                localIndex = getBottomRowIndexes(localRemoteFrames)
                    [divideByTwo(ArrayExtensions.getLength(getBottomRowIndexes(localRemoteFrames)))];
            }
            else if (Global.equals(super.getAlignment(), LayoutAlignment.BottomRight))
            {
                // The last frame produced is taken as the bottom-right cell.
                localIndex = ArrayExtensions.getLength(localRemoteFrames) - 1;
            }
        }

        var localLayout = new Layout();
        // The chosen frame becomes the local frame and is removed from the remote list. The other
        // frames keep their order.
        localLayout.setLocalFrame(localRemoteFrames[localIndex]);
        localLayout.setRemoteFrames(spliceLayoutFrame(localRemoteFrames, localIndex));

        return localLayout;
    }    
    
    /**
     * Clamps negative sizes to 0 and chooses a strategy: no remotes gives a single frame,
     * otherwise the mode decides. Any other mode, including null, falls through to inline. All
     * frames are computed with a top-left origin and are then mirrored in place.
     */
    public Layout getLayout(int layoutWidth, int layoutHeight, int remoteCount)
    {
        if (layoutWidth < 0)
        {
            layoutWidth = 0;
        }

        if (layoutHeight < 0)
        {
            layoutHeight = 0;
        }

        var layout = new Layout();

        // Only a count of exactly 0 chooses the single layout. A negative count goes on to the
        // mode strategies.
        if (remoteCount == 0)
        {
            layout = getSingleLayout(layoutWidth, layoutHeight);
        }
        else if (Global.equals(super.getMode(), LayoutMode.FloatLocal))
        {
            layout = getFloatLocalLayout(layoutWidth, layoutHeight, remoteCount);
        }
        else if (Global.equals(super.getMode(), LayoutMode.FloatRemote))
        {
            layout = getFloatRemoteLayout(layoutWidth, layoutHeight, remoteCount);
        }
        else if (Global.equals(super.getMode(), LayoutMode.Block))
        {
            layout = getBlockLayout(layoutWidth, layoutHeight, remoteCount);
        }
        else
        {
            layout = getInlineLayout(layoutWidth, layoutHeight, remoteCount);
        }

        // Mirroring happens after every strategy, so none of them has to handle the origin. It
        // changes the frame objects in place.
        transformFrame(layout.getLocalFrame(), getLayoutOrigin(), layoutWidth, layoutHeight);

        for (var remoteFrame : layout.getRemoteFrames())
        {
            transformFrame(remoteFrame, getLayoutOrigin(), layoutWidth, layoutHeight);
        }

        var onLayout = getOnLayout();

        if (onLayout != null)
        {
            try
            {
                var layoutArgs = new LayoutArgs();
                layoutArgs.setLayout(layout);
                layoutArgs.setLayoutWidth(layoutWidth);
                layoutArgs.setLayoutHeight(layoutHeight);
                layoutArgs.setRemoteCount(remoteCount);
                layoutArgs.setLayoutManager(this);
                // The listener gets the same Layout object that is returned afterwards, so any
                // changes it makes to its frames show up in the result.
                onLayout.invoke(layoutArgs);
            }
            catch(Exception ex)
            {
                // A failing listener is passed to the unhandled-exception handlers first, and is
                // thrown asynchronously only if none of them marks it handled.
                boolean handled = raiseUnhandledException(ex);

                if (!handled)
                {
                    AsyncException.asyncThrow(ex, "BaseLayoutManager -> OnLayout");
                }
            }
        }

        return layout;
    }
    
    public LayoutOrigin getLayoutOrigin() 
    {
        return _layoutOrigin;
    }
    
    private int[] getLeftColumnIndexes(LayoutFrame[] localRemoteFrames)
    {
        int localIndex = 0;
        int xMin = getXMin(localRemoteFrames);
        var localResult = new int[0];

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getX() == xMin)
            {
                localResult = Arrays.copyOf(localResult, localResult.length + 1);
            }
        }

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getX() == xMin)
            {
                localResult[localIndex] = i;
                localIndex++;
            }
        }

        return localResult;
    }

    public Object getLocalVideoControl()
    {
        return _localVideoControl;
    }
    
    private Object getNewestRemoteVideoControl(String peerId) throws Exception 
    {
        Object newestRemoteVideoControl = null;

        // Index 0 holds the newest control, because addRemoteVideoControlUI prepends each new one.
        var remoteVideoControls = getRemoteVideoControlsInternal(peerId);

        if (remoteVideoControls != null)
        {
            newestRemoteVideoControl = remoteVideoControls[0];
        }

        return newestRemoteVideoControl;
    }
    
    private Object getOldestRemoteVideoControl(String peerId) throws Exception 
    {
        Object oldestRemoteVideoControl = null;

        var remoteVideoControls = getRemoteVideoControlsInternal(peerId);

        if (remoteVideoControls != null)
        {
            // The last element is the oldest, so removeRemoteVideoControl removes a peer's
            // controls first-in, first-out.
            oldestRemoteVideoControl = remoteVideoControls[ArrayExtensions.getLength(remoteVideoControls) - 1];
        }

        return oldestRemoteVideoControl;
    }

    /**
     * onLayout holds one listener, and setting it replaces the previous one. Unhandled-exception
     * handlers can be stacked instead.
     */
    private SingleAction<LayoutArgs> _onLayout;
    public SingleAction<LayoutArgs> getOnLayout()
    {
        return _onLayout;
    }
    public void setOnLayout(SingleAction<LayoutArgs> value)
    {
        _onLayout = value;
    }
    private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
    /**
     * Returns the same handler so the caller can keep it for removeOnUnhandledException.
     */
    public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
    {
        _onUnhandledException = Delegate.combine(_onUnhandledException, value);
        return value;
    }
    public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
    {
        _onUnhandledException = Delegate.remove(_onUnhandledException, value);
    }
    private SingleAction<LayoutCompleteArgs> _onLayoutComplete;
    public SingleAction<LayoutCompleteArgs> getOnLayoutComplete()
    {
        return _onLayoutComplete;
    }
    public void setOnLayoutComplete(SingleAction<LayoutCompleteArgs> value)
    {
        _onLayoutComplete = value;
    }

    /**
     * Copies the keys while holding the lock, so the returned array is a snapshot. Its order
     * follows HashMap iteration order, which is not defined.
     */
    public String[] getPeerIds() 
    {
        var peerIds = new ArrayList<String>();

        synchronized (_remoteVideoControlsLock)
        {
            for (var peerId : HashMapExtensions.getKeys(_remoteVideoControlsTable))
            {
                peerIds.add(peerId);
            }
        }

        return peerIds.toArray(new String[0]);
    }

    /**
     * Rejects a null ID with an exception rather than a warning, and returns null for a peer with
     * no controls. Only the newest control is returned.
     */
    public Object getRemoteVideoControl(String peerId) throws Exception 
    {
        if (peerId == null)
        {
            throw new Exception("Could not get remote video control. The peer ID cannot be null.");
        }

        return getNewestRemoteVideoControl(peerId);        
    }
    
    public Object[] getRemoteVideoControls() throws Exception
    {
        return getRemoteVideoControls(getPeerIds());
    }

    /**
     * Holds the lock for the whole loop so that every entry comes from one consistent state. The
     * result lines up index by index with peerIds and has null for unknown peers, which
     * removeRemoteVideoControlsUI relies on.
     */
    public Object[] getRemoteVideoControls(String[] peerIds) throws Exception
    {
        if (peerIds == null)
        {
            throw new Exception("Could not get remote video controls. The peer IDs cannot be null.");
        }

        var remoteVideoControls = new ArrayList<Object>();

        synchronized (_remoteVideoControlsLock)
        {
            for (var peerId : peerIds)
            {
                remoteVideoControls.add(getRemoteVideoControl(peerId));
            }
        }

        return remoteVideoControls.toArray(new Object[0]);
    }

    /**
     * Throws on a null ID. An unknown peer gives null, because the holder value is discarded when
     * the key is absent. A known peer gives the stored array itself, so callers build new lists
     * rather than writing into it.
     */
    private Object[] getRemoteVideoControlsInternal(String peerId) throws Exception 
    {
        if (peerId == null)
        {
            throw new Exception("The peer ID cannot be null.");
        }

        Object[] remoteVideoControls;

        synchronized (_remoteVideoControlsLock)
        {
            var remoteVideoControlsHolder = new Holder<Object[]>(null);
            boolean containsKey = HashMapExtensions.tryGetValue(_remoteVideoControlsTable, peerId, remoteVideoControlsHolder);
            remoteVideoControls = (Object[])remoteVideoControlsHolder.getValue();

            if (!containsKey)
            {
                remoteVideoControls = null;
            }
        }

        return remoteVideoControls;
    }

    /**
     * The same two-pass scan as the other index helpers, keeping frames whose X equals the largest
     * X.
     */
    private int[] getRightColumnIndexes(LayoutFrame[] localRemoteFrames)
    {
        int localIndex = 0;
        int xMax = getXMax(localRemoteFrames);
        var localResult = new int[0];

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getX() == xMax)
            {
                localResult = Arrays.copyOf(localResult, localResult.length + 1);
            }
        }

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getX() == xMax)
            {
                localResult[localIndex] = i;
                localIndex++;
            }
        }

        return localResult;
    }

    /**
     * Only the local frame is set, covering the whole area. Remote frames are not assigned here.
     */
    private static Layout getSingleLayout(int layoutWidth, int layoutHeight)
    {
        var layout = new Layout();
        layout.setLocalFrame(new LayoutFrame(0, 0, layoutWidth, layoutHeight));

        return layout;
    }

    /**
     * The same two-pass scan, keeping frames whose Y equals the smallest Y.
     */
    private int[] getTopRowIndexes(LayoutFrame[] localRemoteFrames)
    {
        int localIndex = 0;
        int yMin = getYMin(localRemoteFrames);
        var localResult = new int[0];

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getY() == yMin)
            {
                localResult = Arrays.copyOf(localResult, localResult.length + 1);
            }
        }

        for (var i = 0; i < ArrayExtensions.getLength(localRemoteFrames); i++)
        {
            if (localRemoteFrames[i].getY() == yMin)
            {
                localResult[localIndex] = i;
                localIndex++;
            }
        }

        return localResult;
    }

    /**
     * Starts from frames[0] and keeps the largest X. Both branches read the first element, so the
     * input must be non-empty.
     */
    private static int getXMax(LayoutFrame[] frames)
    {
        int xMax;

        if (ArrayExtensions.getLength(frames) == 0)
        {
            xMax = frames[0].getX();
        }
        else
        {
            xMax = frames[0].getX();

            for (var i = 1; i < ArrayExtensions.getLength(frames); i++)
            {
                var frame = frames[i];

                if (frame.getX() > xMax)
                {
                    xMax = frame.getX();
                }
            }
        }

        return xMax;
    }

    /**
     * Returns an X value that actually occurs among the frames, the one closest to the midpoint of
     * the smallest and largest X. For X values 0 and 105 the target is 52, and 0 wins with a
     * distance of 52 against 53. Ties keep the earlier frame.
     */
    private static int getXMid(LayoutFrame[] frames)
    {
        int xMin = getXMin(frames);
        int xMax = getXMax(frames);
        int xMid;

        if (xMin == xMax)
        {
            xMid = xMin;
        }
        else
        {
            int xMidDesired = divideByTwo(xMin + xMax);
            xMid = frames[0].getX();
            int xMidDiff = MathAssistant.abs(xMidDesired - frames[0].getX());

            for (var i = 1; i < ArrayExtensions.getLength(frames); i++)
            {
                var frame = frames[i];
                int frameXMidDiff = MathAssistant.abs(xMidDesired - frame.getX());

                if (frameXMidDiff < xMidDiff)
                {
                    xMid = frame.getX();
                    xMidDiff = frameXMidDiff;
                }
            }
        }

        return xMid;
    }

    /**
     * Starts from frames[0] and keeps the smallest X. The input must be non-empty.
     */
    private static int getXMin(LayoutFrame[] frames)
    {
        int xMin;

        if (ArrayExtensions.getLength(frames) == 0)
        {
            xMin = frames[0].getX();
        }
        else
        {
            xMin = frames[0].getX();

            for (var i = 1; i < ArrayExtensions.getLength(frames); i++)
            {
                var frame = frames[i];

                if (frame.getX() < xMin)
                {
                    xMin = frame.getX();
                }
            }
        }

        return xMin;
    }

    /**
     * Starts from frames[0] and keeps the largest Y. The input must be non-empty.
     */
    private static int getYMax(LayoutFrame[] frames)
    {
        int yMax;

        if (ArrayExtensions.getLength(frames) == 0)
        {
            yMax = frames[0].getY();
        }
        else
        {
            yMax = frames[0].getY();

            for (var i = 1; i < ArrayExtensions.getLength(frames); i++)
            {
                var frame = frames[i];

                if (frame.getY() > yMax)
                {
                    yMax = frame.getY();
                }
            }
        }

        return yMax;
    }

    /**
     * Works like getXMid on Y values: it picks the occurring Y closest to the midpoint of the
     * smallest and largest Y, and ties keep the earlier frame.
     */
    private static int getYMid(LayoutFrame[] frames)
    {
        int yMin = getYMin(frames);
        int yMax = getYMax(frames);
        int yMid;

        if (yMin == yMax)
        {
            yMid = yMin;
        }
        else
        {
            int yMidDesired = divideByTwo(yMin + yMax);
            yMid = frames[0].getY();
            int yMidDiff = MathAssistant.abs(yMidDesired - frames[0].getY());

            for (var i = 1; i < ArrayExtensions.getLength(frames); i++)
            {
                var frame = frames[i];
                int frameYMidDiff = MathAssistant.abs(yMidDesired - frame.getY());

                if (frameYMidDiff < yMidDiff)
                {
                    yMid = frame.getY();
                    yMidDiff = frameYMidDiff;
                }
            }
        }

        return yMid;
    }

    /**
     * Starts from frames[0] and keeps the smallest Y. The input must be non-empty.
     */
    private static int getYMin(LayoutFrame[] frames)
    {
        int yMin;

        if (ArrayExtensions.getLength(frames) == 0)
        {
            yMin = frames[0].getY();
        }
        else
        {
            yMin = frames[0].getY();

            for (var i = 1; i < ArrayExtensions.getLength(frames); i++)
            {
                var frame = frames[i];

                if (frame.getY() < yMin)
                {
                    yMin = frame.getY();
                }
            }
        }

        return yMin;
    }

    /**
     * Concatenates the two arrays into a new array of their combined length, first all of frames1
     * and then all of frames2.
     */
    private static LayoutFrame[] mergeLayoutFrames(LayoutFrame[] frames1, LayoutFrame[] frames2)
    {
        int frames1Length = ArrayExtensions.getLength(frames1);
        int frames2Length = ArrayExtensions.getLength(frames2);
        var newFrames = new LayoutFrame[frames1Length + frames2Length];

        for (var i = 0; i < frames1Length; i++)
        {
            newFrames[i] = frames1[i];
        }

        for (var i = 0; i < frames2Length; i++)
        {
            newFrames[i + frames1Length] = frames2[i];
        }

        return newFrames;
    }

    /**
     * Returns false when no handler is registered. Otherwise it reads the handled flag after the
     * handlers run, even if one of them threw, and that error is thrown asynchronously instead of
     * propagating.
     */
    private boolean raiseUnhandledException(Exception ex)
    {
        boolean handled = false;
        
        var onUnhandledException = _onUnhandledException;

        if (onUnhandledException != null)
        {
        	var args = new UnhandledExceptionArgs();
        	args.setException(ex);
        
			try
			{
                onUnhandledException.invoke(args);
			}
			catch (Exception ex2)
			{
	            AsyncException.asyncThrow(ex2, "BaseLayoutManager -> OnUnhandledException");
			}

       		handled = args.getHandled();
        }
        
        return handled;
    }

    /**
     * Removes only the peer's oldest control, which is chosen now and not when the UI action runs.
     * For a peer with no controls nothing is scheduled, yet the method still returns true. Only a
     * null ID gives false.
     */
    public boolean removeRemoteVideoControl(final String peerId) throws Exception
    {
        boolean removed = false;
        
        if (peerId == null)
        {
            Log.warn("Could not remove remote video control. The peer ID cannot be null.");
        }
        else
        {
            var remoteVideoControl = getOldestRemoteVideoControl(peerId);

            if (remoteVideoControl != null)
            {
                try
                {
                    runOnUIThread(new DoubleAction<Object, Object>(this){public void invoke(Object peerId, Object remoteVideoControl) throws Exception 
                    {
                        removeRemoteVideoControlUI((String)peerId, remoteVideoControl);
                    }},
                    peerId,
                    remoteVideoControl);
                }
                catch (Exception ex)
                {
                    Log.error("Could not remove remote video control.", ex);
                }
            }

            removed = true;
        }
        
        return removed;
    }

    /**
     * Removes every peer known at call time, using the snapshot from getPeerIds.
     */
    public void removeRemoteVideoControls()
    {
        removeRemoteVideoControls(getPeerIds());        
    }

    /**
     * The controls are looked up now, inside the try, so a lookup error is logged like a
     * scheduling error. The lookup returns each peer's newest control, so this removes one control
     * per peer, unlike the single method, which removes the oldest.
     */
    public boolean removeRemoteVideoControls(final String[] peerIds)
    {
        boolean removed = false;

        if (peerIds == null)
        {
            Log.warn("Could not remove remote video controls. The peer IDs cannot be null.");
        }
        else
        {
            try
            {
                runOnUIThread(new DoubleAction<Object, Object>(this){public void invoke(Object peerIds, Object remoteVideoControls) throws Exception 
                {
                    removeRemoteVideoControlsUI((String[])peerIds, (Object[])remoteVideoControls);
                }},
                peerIds,
                getRemoteVideoControls(peerIds));
            }
            catch (Exception ex)
            {
                Log.error("Could not remove remote video controls.", ex);
            }
        
            removed = true;
        }
        
        return removed;
    }

    /**
     * Pairs peers and controls by index under the lock. With _inBatch set, each per-item removal
     * skips its own layout, and one doLayout runs at the end.
     */
    final void removeRemoteVideoControlsUI(String[] peerIds, Object[] remoteVideoControls) throws Exception 
    {
        synchronized (_remoteVideoControlsLock)
        {
            _inBatch = true;

            for (var i = 0; i < ArrayExtensions.getLength(peerIds); i++)
            {
                removeRemoteVideoControlUI(peerIds[i], remoteVideoControls[i]);
            }

            _inBatch = false;
            doLayout();
        }
    }

    /**
     * Copies the peer's list and removes the first element equal to the control.
     * removeFromContainer runs even if the control was not in the list. When the list becomes
     * empty the peer's key is dropped, so getPeerIds no longer lists that peer.
     */
    final void removeRemoteVideoControlUI(String peerId, Object remoteVideoControl) throws Exception 
    {
        synchronized (_remoteVideoControlsLock)
        {
            var newRemoteVideoControls = new ArrayList<Object>();
            var oldRemoteVideoControls = getRemoteVideoControlsInternal(peerId);
            
            if (oldRemoteVideoControls != null)
            {
                ArrayListExtensions.addRange(newRemoteVideoControls, oldRemoteVideoControls);
            }

            newRemoteVideoControls.remove(remoteVideoControl);
            removeFromContainer(remoteVideoControl);

            if (ArrayListExtensions.getCount(newRemoteVideoControls) == 0)
            {
                HashMapExtensions.remove(_remoteVideoControlsTable, peerId);
            }
            else
            {
                HashMapExtensions.getItem(_remoteVideoControlsTable).put(peerId, newRemoteVideoControls.toArray(new Object[0]));
            }

            if (!_inBatch)
            {
                doLayout();
            }
        }
    }

    /**
     * Both steps go through runOnUIThread. unsetLocalVideoControl logs a warning and returns false
     * when no local control is set.
     */
    public void reset()
    {
        removeRemoteVideoControls();
        unsetLocalVideoControl();
    }

     /**
      * Only subclasses can change the origin. The constructor starts it at TopLeft.
      */
     protected void setLayoutOrigin(LayoutOrigin value) 
    {
        _layoutOrigin = value;
    }

    /**
     * Rejects null, and rejects a second control while _localVideoControl is non-null. The field
     * is assigned only when the UI action runs, not in this method.
     */
    public boolean setLocalVideoControl(Object localVideoControl)
    {
        boolean set = false;
        
        if (localVideoControl == null)
        {
            Log.warn("Could not set local video control. The local video control cannot be null.");
        }
        else if (getLocalVideoControl() != null)
        {
            Log.warn("Could not set local video control. A local video control already exists.");
        }
        else
        {
            if (localVideoControl != null)
            {
                try
                {
                    runOnUIThread(new DoubleAction<Object, Object>(this){public void invoke(Object localVideoControl, Object x) throws Exception 
                    {
                        setLocalVideoControlUI(localVideoControl, x);
                    }},
                    localVideoControl, 
                    null);
                }
                catch (Exception ex)
                {
                    Log.error("Could not set local video control.", ex);
                }
            }

            set = true;
        }
        
        return set;
    }

    /**
     * Assigns the field before adding the control to the container and laying out, so applyLayout
     * can already see the local control.
     */
    final void setLocalVideoControlUI(Object localVideoControl, Object x)
    {
        _localVideoControl = localVideoControl;

        addToContainer(localVideoControl);

        doLayout();
    }

    /**
     * Returns a new array without the frame at index. For 4 frames and index 1, that is frames 0,
     * 2 and 3.
     */
    private static LayoutFrame[] spliceLayoutFrame(LayoutFrame[] frames, int index)
    {
        var newFrames1 = takeLayoutFrames(frames, 0, index);
        var newFrames2 = takeLayoutFrames(frames, index + 1, ArrayExtensions.getLength(frames) - (index + 1));
        var mergedFrames = mergeLayoutFrames(newFrames1, newFrames2);

        return mergedFrames;
    }

    /**
     * Copies count frames starting at index. A count of 0 gives an empty array, which is what
     * spliceLayoutFrame gets when index is 0 or the last position.
     */
    private static LayoutFrame[] takeLayoutFrames(LayoutFrame[] frames, int index, int count)
    {
        var newFrames = new LayoutFrame[count];

        for (var i = 0; i < ArrayExtensions.getLength(newFrames); i++)
        {
            newFrames[i] = frames[index + i];
        }

        return newFrames;
    }

    /**
     * Mirrors a top-left-origin frame for the other origins. X uses the frame's far edge: with a
     * layout 800 wide, a frame at x 100 and 200 wide moves to 800 - 100 - 200 = 500 for TopRight.
     * Y works the same way with the height.
     */
    private static void transformFrame(LayoutFrame frame, LayoutOrigin layoutOrigin, int layoutWidth, int layoutHeight) 
    {
        boolean flipX = false;
        boolean flipY = false;

        if (layoutOrigin == LayoutOrigin.TopRight) 
        {
          flipX = true;
        } 
        else if (layoutOrigin == LayoutOrigin.BottomRight) 
        {
          flipX = true;
          flipY = true;
        } 
        else if (layoutOrigin == LayoutOrigin.BottomLeft) 
        {
          flipY = true;
        }

        if (flipX) 
        {
          frame.setX(layoutWidth - frame.getX() - frame.getWidth());
        }

        if (flipY) 
        {
          frame.setY(layoutHeight - frame.getY() - frame.getHeight());
        }
    }

    /**
     * Returns false with a warning when no local control is set. Otherwise it schedules the
     * removal and returns true, even if scheduling threw and was logged.
     */
    public boolean unsetLocalVideoControl()
    {
        boolean unset = false;

        var localVideoControl = getLocalVideoControl();

        if (localVideoControl == null)
        {
            Log.warn("Could not unset local video control. A local video control does not exist.");
        }
        else
        {
            try
            {
                runOnUIThread(new DoubleAction<Object, Object>(this){public void invoke(Object localVideoControl, Object x) throws Exception 
                {
                    unsetLocalVideoControlUI(localVideoControl, x);
                }},
                localVideoControl,
                null);
            }
            catch (Exception ex)
            {
                Log.error("Could not unset local video control.", ex);
            }

            unset = true;
        }
        
        return unset;
    }

    /**
     * Clears the field before removing the control from the container, so the doLayout that
     * follows lays out without a local control.
     */
    final void unsetLocalVideoControlUI(Object localVideoControl, Object x)
    {
        _localVideoControl = null;

        removeFromContainer(localVideoControl);

        doLayout();
    }
    
    /**
     * Called on the UI side each time a local or remote control is added, before the layout is run
     * again.
     */
    public abstract void addToContainer(Object videoControl);

    /**
     * Called by doLayout after every change. Subclasses position their controls here.
     */
    public abstract void applyLayout();

    /**
     * Called on the UI side for each removed local or remote control, even when that remote
     * control was no longer in the map.
     */
    public abstract void removeFromContainer(Object videoControl);

    /**
     * Every public add, remove, set and unset method relies on this to call codeBlock with obj1
     * and obj2 on the thread that owns the container.
     */
    public abstract void runOnUIThread(DoubleAction<Object, Object> codeBlock, Object obj1, Object obj2);     
}
