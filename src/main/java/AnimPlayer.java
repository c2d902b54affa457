import javax.microedition.lcdui.Image;

/**
 * Animation player with frame-by-frame rendering.
 */
public final class AnimPlayer {
    // Animation data reference
    public AnimData anim = null;
    
    // Current animation state
    public short animIndex;      // Current animation sequence index
    public short frameIndex;     // Current frame index
    public short frameRef;       // Current frame reference
    public short sequencePos;      // Frame position within the current sequence
    public short frameLimit;     // Frame limit for animation
    public byte paletteIndex = 0;  // Variant index into the image table
    
    // Frame timing
    public int tickAccum;        // Accumulated ticks for animation
    public short steps;          // 40-tick steps spent on the current frame
    public short stepLimit;      // Steps to show the current frame (-1 to hold it)
    public boolean finished = false;
    
    // Part rendering state
    public short pointStart;      // First point (index into anim.pointData) of the current frame
    public short pointEnd;        // End of the current frame's points (exclusive)
    public short partId;         // Current part ID
    public short flags;          // Rendering flags
    public short transform;      // Transformation flags
    public boolean unmirrored = true;  // Cleared to mirror the animation horizontally
    
    // Cached values
    public int frameWidth;
    public int frameHeight;
    
    // Frame image reference
    public Image frameImage;

    /**
     * Draws the current frame at the specified position.
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void draw(int x, int y) {
        if (finished) {
            return;
        }
        
        // Render all parts of the current frame
        for (cursor = pointStart; cursor < pointEnd; cursor++) {
            // Get part ID (13 bits)
            partId = (short) ((anim.pointData[cursor * 4] & 0xFF | 
                    (anim.pointData[cursor * 4 + 1] & 0xFF) << 8) & 8191);
            
            // Get rendering flags (3 bits)
            flags = (short) ((anim.frameData[frameIndex * 5 + 1] & 0xFF) >> 5);
            
            // Get transformation flags (3 bits)
            transform = (short) ((anim.pointData[cursor * 4 + 1] & 0xFF) >> 5);
            
            // Calculate base position
            int posX = x + anim.frameData[frameIndex * 5 + 3] + anim.pointData[cursor * 4 + 2];
            int posY = y + anim.frameData[frameIndex * 5 + 4] + anim.pointData[cursor * 4 + 3];
            
            // Toggle the horizontal flip when unmirrored is cleared
            if (!unmirrored) {
                // Clearing unmirrored inverts the frame's own horizontal flip rather than forcing
                // it on, so a frame already flipped draws unflipped.
                if ((flags & 1) == 0) {
                    flags |= 1;  // Force flip
                } else {
                    flags &= ~1;  // Remove flip
                }
            }
            
            // Horizontal flip
            if ((flags & 1) != 0) {
                // Mirrors the point offset about the frame origin and subtracts the part width so
                // the part's left edge lands correctly; with offset 10 and width 16 the part
                // starts 26 pixels left of origin.
                posX = x + anim.frameData[frameIndex * 5 + 3] - anim.pointData[cursor * 4 + 2] - 
                       (anim.partData[partId * 6 + 3] & 0xFF);
                // Flipping the position alone would leave the image unmirrored, so bit 0 of the
                // transform is toggled to match.
                transform ^= 1;
            }
            
            // Vertical flip
            if ((flags & 2) != 0) {
                posY = y + anim.frameData[frameIndex * 5 + 4] - anim.pointData[cursor * 4 + 3] - 
                       (anim.partData[partId * 6 + 4] & 0xFF);
                // Bit 1 of the transform is toggled to mirror the image vertically in step with
                // the position.
                transform ^= 2;
            }
            
            // Draw the part if it has valid image data
            if ((anim.partData[partId * 6] & 0xFF & 128) != 0) {
                int imageId = anim.partData[partId * 6] & 0xFF & 127;
                frameImage = GameCanvas.frameImages[imageId + 40][paletteIndex];
                
                // Bytes 1 to 4 of the part record are the source x, y, width and height; anchor 20
                // places the region by its top-left corner.
                GameCanvas.drawClippedRegion(frameImage, anim.partData[partId * 6 + 1] & 0xFF, 
                        anim.partData[partId * 6 + 2] & 0xFF, anim.partData[partId * 6 + 3] & 0xFF, 
                        anim.partData[partId * 6 + 4] & 0xFF, 
                        GameCanvas.transforms[transform], posX, posY, 20);
            }
        }
        
        // Update animation timing
        tickAccum += GameCanvas.frameTime;
        // Whole 40-tick steps are counted and the remainder stays; with frameTime 100 and
        // tickAccum 0, two steps are counted and tickAccum ends at 20. A remainder of exactly 40
        // is kept, not counted.
        while (tickAccum > 40) {
            steps++;
            tickAccum -= 40;
        }
        
        // A held frame never advances
        if (stepLimit == -1) {
            return;
        }
        
        // Advances once the step count passes the limit, so a frame with limit n shows for n+1
        // steps of 40 ticks.
        if (steps > stepLimit) {
            sequencePos++;
            frameIndex++;
            
            // frameLimit is the exclusive end of the sequence; stepping past it undoes the advance
            // and leaves the last frame drawn as the finished state.
            if (frameIndex < frameLimit) {
                loadFrame(true);
            } else {
                sequencePos--;
                frameIndex--;
                // Once set, draw returns before rendering anything until startSequence clears this
                // flag.
                finished = true;
            }
        }
    }

    /**
     * Starts playing a specific animation sequence.
     * @param sequenceIndex Sequence index to play
     */
    public final void startSequence(int sequenceIndex) {
        finished = false;
        animIndex = (short) sequenceIndex;
        sequencePos = 0;
        // sequenceOffsets holds one more entry than sequences, so entry animIndex+1 is this
        // sequence's end.
        frameIndex = (short) (anim.sequenceOffsets[animIndex] & 0xFFFF);
        frameLimit = (short) (anim.sequenceOffsets[animIndex + 1] & 0xFFFF);
        loadFrame(true);
    }

    /**
     * Loads the current frame data.
     * @param resetSteps Whether to reset the step count and tick accumulator
     */
    private void loadFrame(boolean resetSteps) {
        // Get frame reference (13 bits)
        frameRef = (short) ((anim.frameData[frameIndex * 5] & 0xFF | 
                (anim.frameData[frameIndex * 5 + 1] & 0xFF) << 8) & 8191);
        
        // A marker frame jumps to the given frame of the sequence
        if (frameRef == 8191) {
            // A marker frame's third byte is the target position within the sequence, so sequencePos
            // and frameIndex are set together.
            sequencePos = (short) (anim.frameData[frameIndex * 5 + 2] & 0xFF);
            frameIndex = (short) ((anim.sequenceOffsets[animIndex] & 0xFFFF) + 
                    (anim.frameData[frameIndex * 5 + 2] & 0xFF));
            // The target frame is decoded once; if it is itself a marker its reference of 8191 is
            // used as is.
            frameRef = (short) ((anim.frameData[frameIndex * 5] & 0xFF | 
                    (anim.frameData[frameIndex * 5 + 1] & 0xFF) << 8) & 8191);
        }
        
        // Reset timing if requested
        if (resetSteps) {
            steps = 0;
            tickAccum = 0;
        }
        
        // Set point range for this frame
        pointStart = (short) (anim.pointOffsets[frameRef] & 0xFFFF);
        pointEnd = (short) (anim.pointOffsets[frameRef + 1] & 0xFFFF);
        
        // Set step limit
        stepLimit = (short) (anim.frameData[frameIndex * 5 + 2] & 0xFF);
        // A zero duration means hold the frame; draw then never advances it.
        if (stepLimit == 0) {
            stepLimit = -1;  // Hold this frame
        } else {
            // The stored duration is halved, so a byte of 10 gives a limit of 5, about 240 ticks
            // on screen.
            stepLimit /= 2;
        }
    }

    /**
     * Sets the current frame to a specific index.
     * @param frameIdx Frame index
     */
    public final void setFrame(int frameIdx) {
        // frameIdx is relative to the start of the current sequence and is not checked against its
        // end.
        frameIndex = (short) ((anim.sequenceOffsets[animIndex] & 0xFFFF) + frameIdx);
        loadFrame(true);
    }

    /**
     * Sets the frame and caches the size of its first part in frameWidth and frameHeight.
     * @param frameIdx Frame index
     */
    public final void measureFrame(int frameIdx) {
        frameIndex = (short) ((anim.sequenceOffsets[animIndex] & 0xFFFF) + frameIdx);
        loadFrame(true);
        
        // Cache size of the first part
        cursor = pointStart;
        // Reads only the first part of the frame; a frame with no parts reads the next frame's
        // first part.
        partId = (short) ((anim.pointData[cursor * 4] & 0xFF | 
                (anim.pointData[cursor * 4 + 1] & 0xFF) << 8) & 8191);
        frameWidth = anim.partData[partId * 6 + 3] & 0xFF;
        frameHeight = anim.partData[partId * 6 + 4] & 0xFF;
    }

    /**
     * Rewinds to the first frame of the current sequence and gets its placement.
     * @param result Output array: [x, y, width, height]
     */
    public final void getPlacement(int[] result) {
        // Changes playback state: the current sequence restarts at its first frame with timing
        // reset.
        frameIndex = (short) (anim.sequenceOffsets[animIndex] & 0xFFFF);
        loadFrame(true);
        
        // Calculate placement for first part
        cursor = pointStart;
        partId = (short) ((anim.pointData[cursor * 4] & 0xFF | 
                (anim.pointData[cursor * 4 + 1] & 0xFF) << 8) & 8191);
        flags = (short) ((anim.frameData[frameIndex * 5 + 1] & 0xFF) >> 5);
        
        int posX = anim.frameData[frameIndex * 5 + 3] + anim.pointData[cursor * 4 + 2];
        int posY = anim.frameData[frameIndex * 5 + 4] + anim.pointData[cursor * 4 + 3];
        
        // Horizontal flip
        if ((flags & 1) != 0) {
            // Same horizontal mirroring as draw, but unmirrored is ignored here.
            posX = anim.frameData[frameIndex * 5 + 3] - anim.pointData[cursor * 4 + 2] - 
                   (anim.partData[partId * 6 + 3] & 0xFF);
        }
        
        // Vertical flip
        if ((flags & 2) != 0) {
            posY = anim.frameData[frameIndex * 5 + 4] - anim.pointData[cursor * 4 + 3] - 
                   (anim.partData[partId * 6 + 4] & 0xFF);
        }
        
        result[0] = posX;
        result[1] = posY;
        result[2] = anim.partData[partId * 6 + 3] & 0xFF;  // Width
        result[3] = anim.partData[partId * 6 + 4] & 0xFF;  // Height
    }

    /**
     * Gets the height of the first part of the current frame.
     * @return Frame height
     */
    public final int getHeight() {
        // Uses pointStart from the last loaded frame; it is not recomputed here.
        partId = (short) ((anim.pointData[pointStart * 4] & 0xFF | 
                (anim.pointData[pointStart * 4 + 1] & 0xFF) << 8) & 8191);
        return anim.partData[partId * 6 + 4] & 0xFF;
    }

    // Cursor for iteration
    public short cursor;
}
