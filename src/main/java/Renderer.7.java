import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer extends Canvas implements Runnable{

	public static Graphics graphics;

	public static long elapsedTime;
	public static long elapsedTime2;

	public static int[][][] carData2;
	public static int drawnSegments;

	public static int countdown;

	public static int[][] frameWidths;
	public static int[][] frameHeights;
	public static int[][] frameOffsetX;
	public static int[][] frameOffsetY;
	public static Image[][][] effectFrames;

	/* Rendering */
	public static int focalLength;
	public static int clipLeft;
	public static int horizonY;
	public static int colorQuaternary;
	public static int fadeStart;
	public static int bestY;

	public static byte[] mapDataE;
	public static short[][][] animTable;
	public static int[] colorTable;
	public static int[] objectScales;
	public static byte[] entityTypeIds;
	public static short[] entityOffsets;

	/* Road */
	public static short[] segmentFlags;
	public static int columnCount;
	/**
	 * Per-row inputs: enemyX is the segment index, enemyY the lateral offset, enemyVx the depth,
	 * and enemyVy the height offset used in the projection.
	 */
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[] enemyVx;
	public static int[] enemyVy;
	public static int[] edgeFrom;
	public static int[] edgeTo;
	public static int[] edgeWeight;
    public static int[] edgeFlags;

	public static short[] bulletKinds;
	public static short[][] bulletPaths;

	public static int colorFog;
	public static int colorSky;
	public static int colorHorizon;

	public static int blinkLevel;
	public static int[] glowTable;
	public static short[] itemXs;
	public static short[] itemYs;
    public static int colorSun;
    public static int colorMoon;
	public static int ceilColorA;
	public static int ceilColorB;

    public static int colorShadow;
    public static int fogFar;

	public static int batchCount;
	public static int batchSize;
	public static int[] batchOffsets;
	public static int[] batchIndex;
	public static int[] batchColors;
	public static int[] batchTextures;
	public static int[] batchVerts;

	public static Actor player;
	public static Actor[] enemies;
	public static Actor bossUnit;
	public static Actor floorEffect;
	public static Actor[] enemies2;
	public static Actor endUnit;
	public static Actor[] activeEntities;

	public static int matrixIndex;

    /* Draws the road rows from the farthest to the nearest, with their scenery, side objects and actors. */
    public static final void renderSegments(){

        matrixIndex = (enemyY[3] - enemyY[0]) / 10;

        // Rows are drawn from the farthest to the nearest so that nearer rows overdraw what lies
        // behind them.
        for(int r = columnCount - 1; r >= 0; r--)
        {

            // Each row starts from a reset clip, then narrows it to a full-width band whose height
            // is edgeFlags[r] - clipLeft.
            resetClip();

            addClipRect(0, clipLeft, 320, edgeFlags[r] - clipLeft);

            int d0 = enemyX[r];

            // checkered banner across the road
            if(d0 == 0 && enemyVx[r] > 500)
            {
                int xl = -bestY + enemyY[r];
                int xr = bestY + enemyY[r];
                int yt = 500 + enemyVy[r];
                int yb = 800 + enemyVy[r];
    
                // Perspective scale in 16.16 fixed point, with x centred on column 160 of the
                // 320-wide band. With focalLength 256 and depth 1024, p is 16384, so a lateral
                // offset of 200 lands at 160 + 50 = 210.
                int p = (focalLength << 16) / enemyVx[r];
                int x0 = 160 + ((xl * p) >> 16);
                int x1 = 160 + ((xr * p) >> 16);
                int y0 = horizonY - ((yt * p) >> 16);
                int y1 = horizonY - ((yb * p) >> 16);

                for(int j = 0; j < 2; j++)
                {
                    // Starting each row on j & 1 shifts it by one cell, giving a 2 by 8
                    // checkerboard between heights 500 and 800.
                    int c = j & 1;

                    for(int i = 0; i < 8; i++)
                    {
                    
                        if (c == 0){
                            graphics.setColor(0x000000);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                    
                        fillClippedRect(x0 + (((x1 - x0) * i) >> 3), y1 + (((y0 - y1) * j) >> 1), (x1 - x0) >> 3, (y0 - y1) >> 1);
                    
                        c = (c + 1) & 1;
                    }
                }
            }

            short s0 = segmentFlags[d0];

            // The top four bits of a segment flag give its kind: 0x5000 for a shape list, 0x2000
            // for a box, 0x3000 for a sprite. Bit 2048 mirrors the segment to the other side, and
            // the low 11 bits index its data. Rows with a batch kind and an odd segment index also
            // draw here, always using shape list 0.
            if(((s0 & 0xF000) == 0x5000) || ( (batchOffsets[r] & 3) != 0 && (enemyX[r] & 1) == 1))
            {
                // Shapes read row r + 1, and triangles read up to row r + 3, so row 0 and rows
                // from 15 on draw no shape list.
                if(r != 0 && r < 15) // not last and not first
                {
                    int room = s0 & 2048;
                    int di = s0 & 2047;

                    if((batchOffsets[r] & 3) != 0)
                    {
                        di = 0;
                    }

                    int fade = 0;

                    if(enemyVx[r] >= fadeStart)
                    {
                        // The fade grows linearly from 0 at fadeStart to 255 at depth 8000. With
                        // fadeStart 4000, a depth of 6000 gives 127.
                        fade = ((enemyVx[r] - fadeStart) * 255) / (8000 - fadeStart);
                    }

                    int cc = 0;

                    if(enemyVx[r] > 500)
                    {
                        // shape list: 0 = color, 1 = rectangle, 2 = triangle, 3 = line, 4 = side walls
                        for(int j = 0; j < mapDataE[di]; j++)
                        {
                            short[] sc;
                            // Entry 0 of each shape is its kind, and mapDataE[di] gives how many
                            // shapes list di holds.
                            if((sc = animTable[di][j])[0] == 0)
                            {
                                // Packs the three components as 0xRRGGBB, so each is expected in 0
                                // to 255; for example 0x12, 0x34 and 0x56 give 0x123456. Until a
                                // color entry appears, shapes use black.
                                cc = +sc[3] + (sc[2] << 8) + (sc[1] << 16);

                                if(fade != 0)
                                {
                                    cc = blendColor(colorQuaternary, cc, fade);
                                }
                            }
                            else if(sc[0] == 1)
                            {
                                int xl;
                                int xr;

                                if(room != 0)
                                {
                                    // Mirroring negates the whole span, so the left edge comes
                                    // from the far end and the width stays positive.
                                    xl = -sc[1] - sc[3] + enemyY[r];
                                    xr = -sc[1] + enemyY[r];
                                }
                                else
                                {
                                    xl = sc[1] + enemyY[r];
                                    xr = sc[1] + sc[3] + enemyY[r];
                                }

                                int yt = +sc[2] + enemyVy[r];
                                int yb = +sc[2] + sc[4] + enemyVy[r];

                                // A zero depth skips the shape, keeping the division below from
                                // failing.
                                if(enemyVx[r] != 0)
                                {
                                    int p = (focalLength << 16) / enemyVx[r];
                                    int x0 = 160 + ((xl * p) >> 16);
                                    int x1 = 160 + ((xr * p) >> 16);
                                    int y0 = horizonY - ((yt * p) >> 16);
                                    int y1 = horizonY - ((yb * p) >> 16);

                                    graphics.setColor(cc);
                                    fillClippedRect(x0, y1, x1 - x0, y0 - y1);
                                }
                            }
                            else if(sc[0] == 2)
                            {
                                short i0 = sc[2];
                                short i1 = sc[4];
                                short i2 = sc[6];

                                // the top two bits select the row the vertex belongs to
                                int r0 = i0 >> 14;

                                // The top two bits of the short act as an unsigned row offset from
                                // 0 to 3. The arithmetic shift yields -2 or -1 for the patterns 10
                                // and 11, and those map to r + 2 and r + 3. For (short)0xC010 the
                                // vertex sits in row r + 3 at height 16, taken from the low 13
                                // bits.
                                int rn0 = (r0 >= 0) ? (r + r0) : (r + (4 + r0));

                                int r1 = i1 >> 14;

                                int rn1 = (r1 >= 0) ? (r + r1) : (r + (4 + r1));

                                int r2 = i2 >> 14;

                                int rn2 = (r2 >= 0) ? (r + r2) : (r + (4 + r2));

                                int off0 = i0 & 8191;
                                int off1 = i1 & 8191;
                                int off2 = i2 & 8191;

                                int ca = sc[1];
                                int cb = sc[3];
                                int cr = sc[5];

                                if(room != 0)
                                {
                                    ca = -sc[1];
                                    cb = -sc[3];
                                    cr = -sc[5];
                                }

                                int xl = ca + enemyY[rn0];
                                int xc = cb + enemyY[rn1];
                                int xr = cr + enemyY[rn2];

                                if(enemyVx[rn1] != 0 && enemyVx[rn0] != 0 && enemyVx[rn2] != 0)
                                {
                                    int p0 = (focalLength << 16) / enemyVx[rn0];
                                    int p1 = (focalLength << 16) / enemyVx[rn1];
                                    int p2 = (focalLength << 16) / enemyVx[rn2];

                                    int px0 = 160 + ((xl * p0) >> 16);
                                    int px1 = 160 + ((xc * p1) >> 16);
                                    int px2 = 160 + ((xr * p2) >> 16);
                                    int py0 = horizonY - (((off0 + enemyVy[rn0]) * p0) >> 16);
                                    int py1 = horizonY - (((off1 + enemyVy[rn1])  * p1) >> 16);
                                    int py2 = horizonY - (((off2 + enemyVy[rn2]) * p2) >> 16);

                                    graphics.setColor(cc);
                                    drawTriangle(px0, py0, px1, py1, px2, py2);
                                }
                            }
                            else if(sc[0] == 3)
                            {
                                int d1 = r;
                                int d2 = r;

                                int by0 = sc[2];
                                int by1 = sc[4];

                                // the top bit moves the end point to the next row
                                if((sc[2] & 32768) != 0)
                                {
                                    d1 = r + 1;
                                    // Subtracting -32768 clears the sign bit of the negative
                                    // short. For example, (short)0x8064 = -32668 becomes 100,
                                    // drawn in row r + 1.
                                    by0 -= -32768;
                                }

                                if((sc[4] & 32768) != 0)
                                {
                                    d2 = r + 1;
                                    by1 -= -32768;
                                }

                                int ca = sc[1];
                                int cb = sc[3];

                                if(room != 0)
                                {
                                    ca = -sc[1];
                                    cb = -sc[3];
                                }

                                int xl = ca + enemyY[d1];
                                int xr = cb + enemyY[d2];

                                if(enemyVx[d1] != 0 && enemyVx[d2] != 0)
                                {
                                    int p0 = (focalLength << 16) / enemyVx[d1];
                                    int p1 = (focalLength << 16) / enemyVx[d2];

                                    int px0 = 160 + ((xl * p0) >> 16);
                                    int px1 = 160 + ((xr * p1) >> 16);

                                    int py0 = horizonY - (((by0 + enemyVy[d1]) * p0) >> 16);
                                    int py1 = horizonY - (((by1 + enemyVy[d2]) * p1) >> 16);
                                    graphics.setColor(cc);
                                    graphics.drawLine(px0, py0, px1, py1);
                                }
                            }
                            else if(sc[0] == 4)
                            {
                                int flags = sc[1];
                                short da0 = sc[2];

                                // mirrored segments swap the left and right side
                                if(room != 0)
                                {
                                    // Swaps bits 1 and 2, so flags 1 becomes 2; any higher bits
                                    // are dropped.
                                    flags = (flags & 1) << 1 | (flags & 2) >> 1;
                                }

                                if(enemyVx[(r + 0)] != 0 && enemyVx[(r + 1)] != 0)
                                {
                                    int p0 = (focalLength << 16) / enemyVx[(r + 0)];
                                    int p1 = (focalLength << 16) / enemyVx[(r + 1)];

                                    int y0 = horizonY - ((enemyVy[(r + 0)] * p0) >> 16);
                                    int y1 = horizonY - ((enemyVy[(r + 1)] * p1) >> 16);

                                    graphics.setColor(cc);

                                    // Bit 1 walls off the side at +da0 out to the right edge, and
                                    // bit 2 the side at -da0 out to the left edge. The triangle
                                    // fills the slanted edge between rows r and r + 1, and the
                                    // rectangle fills the rest from its outer point.
                                    if((flags & 1) != 0){
                                        int xl0 = 160 + (((da0 + enemyY[(r + 0)]) * p0) >> 16);
                                        int xl1 = 160 + (((da0 + enemyY[(r + 1)]) * p1) >> 16);

                                        int xl = xl0 > xl1 ? xl0 : xl1;
                                        int yl = xl0 > xl1 ? y1 : y0;
                                        drawTriangle(xl1, y1, xl, yl, xl0, y0);

                                        fillClippedRect(xl, y1, 320 - xl, y0 - y1);
                                    }

                                    if((flags & 2) != 0){
                                        int xla0 = 160 + (((-da0 + enemyY[(r + 0)]) * p0) >> 16);
                                        int xla1 = 160 + (((-da0 + enemyY[(r + 1)]) * p1) >> 16);

                                        int xla = xla0 < xla1 ? xla0 : xla1;
                                        int yla = xla0 < xla1 ? y1 : y0;
                                        drawTriangle(xla1, y1, xla, yla, xla0, y0);

                                        fillClippedRect(0, y1, xla - 0, y0 - y1);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            int d2 = enemyX[r];

            // Reads the same index as d0, so s0 keeps its value; the sprite test further down also
            // relies on this s0.
            if(((s0 = segmentFlags[d2]) & 0xF000) == 0x2000)
            {
                int room = s0 & 2048;
                int d1 = s0 & 2047;

                int offz = bestY + colorFog;
                int od = itemXs[d1];

                if(room != 0)
                {
                    offz *= -1;
                    od *= -1;
                }

                int od2 = offz + enemyY[r];
                int od3 = offz + od + enemyY[r];

                int offz2 = 0 + enemyVy[r];
                int offz3 = itemYs[d1] + enemyVy[r];

                int fade = 0;

                if(enemyVx[r] >= fadeStart)
                {
                    fade = ((enemyVx[r] - fadeStart) * 255) / (8000 - fadeStart);
                }

                if(enemyVx[r] > 500)
                {
                    int p = (focalLength << 16) / (enemyVx[r]);
                    int x0 = 160 + ((od2 * p) >> 16);
                    int x1 = 160 + ((od3 * p) >> 16);
                    int y0 = horizonY - ((offz2 * p) >> 16);
                    int y1 = horizonY - ((offz3 * p) >> 16);

                    // the far face, shifted in depth
                    int p0 = (focalLength << 16) / (enemyVx[r] + edgeTo[r]);
                    int px0 = 160 + (((od2 + edgeFrom[r]) * p0) >> 16);

                    int py0 = horizonY - (((offz2 + edgeWeight[r]) * p0) >> 16);
                    int py1 = horizonY - (((offz3 + edgeWeight[r]) * p0) >> 16);

                    // The side face lies left of the front face when x0 <= x1 and right of it
                    // otherwise, and each case uses its own shading color.
                    if(x0 <= x1)
                    {
                        int c = blendColor(glowTable[d1], 16777215, blinkLevel);

                        if(fade != 0)
                        {
                            c = blendColor(colorQuaternary, c, fade);
                        }

                        graphics.setColor(c);
                        drawTriangle(px0, py1, x0, y1, x0, py1);
                        drawTriangle(px0, py0, x0, y0, x0, py0);
                        fillClippedRect(px0, py1, x0 - px0, py0 - py1);

                        int c1 = blendColor(glowTable[d1], 0, colorSky);

                        if(fade != 0)
                        {
                            c1 = blendColor(colorQuaternary, c1, fade);
                        }

                        graphics.setColor(c1);
                        fillClippedRect(x0, y1, x1 - x0, y0 - y1);
                    }
                    else
                    {
                        int c = blendColor(glowTable[d1], 0, colorHorizon);

                        if(fade != 0)
                        {
                            c = blendColor(colorQuaternary, c, fade);
                        }

                        graphics.setColor(c);
                        drawTriangle(x0, y1, px0, py1, x0, py1);
                        drawTriangle(x0, y0, px0, py0, x0, py0);
                        fillClippedRect(x0, py1, px0 - x0 + 1, py0 - py1);

                        int c1 = blendColor(glowTable[d1], 0, colorSky);

                        if(fade != 0)
                        {
                            c1 = blendColor(colorQuaternary, c1, fade);
                        }

                        graphics.setColor(c1);
                        fillClippedRect(x1, y1, x0 - x1, y0 - y1);
                    }
                }
            }
            else if((batchOffsets[r] & 3) == 2)
            {
                int bq1 = batchIndex[r];
                int bq2 = batchColors[r];
                int top = batchTextures[r];
                int bot = batchVerts[r];

                // The segment parity switches between the two color pairs to give stripes. Bits 8
                // to 15 of batchOffsets then blend both colors toward colorQuaternary.
                int col3 = (enemyX[r] & 1) == 0 ? colorSun : ceilColorA;
                int col4 = (enemyX[r] & 1) == 0 ? colorMoon : ceilColorB;
                int flashLighten = ((batchOffsets[r] >> 8) & 0xFF);

                if(flashLighten != 0)
                {
                    col3 = blendColor(colorQuaternary, col3, flashLighten);
                    col4 = blendColor(colorQuaternary, col4, flashLighten);
                }

                graphics.setColor(col3);

                // When the nearer row r - 1 also has batch data, the fill joins that row's edges;
                // otherwise it starts at clipLeft.
                if(r > 0 && batchOffsets[(r - 1)] != 0)
                {
                    int pbq1 = batchIndex[(r - 1)];
                    int pbq2 = batchColors[(r - 1)];
                    int ptop = batchVerts[(r - 1)];

                    fillClippedRect(pbq1, ptop, bq1 - pbq1, top - ptop);
                    fillClippedRect(bq2, ptop, pbq2 - bq2, top - ptop);

                    graphics.setColor(col4);
                    fillClippedRect(bq1, ptop, bq2 - bq1, bot - ptop);
                }
                else
                {
                    fillClippedRect(0, clipLeft, bq1, top - clipLeft);
                    fillClippedRect(bq2, clipLeft, 320 - bq2, top - clipLeft);

                    graphics.setColor(col4);
                    fillClippedRect(bq1, clipLeft, bq2 - bq1, bot - clipLeft);
                }
            }
            else if((batchOffsets[r] & 3) == 1)
            {
                int bq1 = batchIndex[r];
                int bq2 = batchColors[r];
                int top = batchTextures[r];
                int bot = batchVerts[r];

                // fogFar is in thousandths of the span width, so a width of 100 with fogFar 250
                // widens each side by 25.
                int bqd = (((bq2 - bq1) * fogFar) / 1000);
                int di = (((top - bot) * batchCount) / batchSize);

                int g1 = bq1 - bqd;
                int g2 = bq2 + bqd;

                int top2 = top - di;

                int col1 = colorShadow;

                int fail = ((batchOffsets[r] >> 8) & 0xFF);

                if(fail != 0)
                {
                    col1 = blendColor(colorQuaternary, col1, fail);
                }

                graphics.setColor(col1);
                fillClippedRect(g1, top2, bq1 - g1, top - top2);
                fillClippedRect(bq2, top2, g2 - bq2, top - top2);

                fillClippedRect(bq1, top2, bq2 - bq1, bot - top2);
            }
            resetClip();

            if(bulletKinds[r] > 0)
            {
                // Rows beyond 12 draw no actors.
                if(r > 12){
                    continue;
                }
                for(int i = 0; i < bulletKinds[r]; i++)
                {
                    short oId = 0;

                    // the low 12 bits give the kind, the high bits the index
                    if((oId = (bulletPaths[r][i])) == 0)
                    {
                        player.drawPlayerInRow(r);
                    }
                    else if((oId & 4095) == 2)
                    {
                        enemies[(oId >> 12)].drawInRow(r);
                    }
                    else if((oId & 4095) == 1)
                    {
                        enemies2[(oId >> 12)].drawInRow(r);
                    }
                    else if(oId == 3)
                    {
                        bossUnit.drawInRow(r);
                    }
                    else if(oId == 5)
                    {
                        floorEffect.drawInRow(r);
                    }
                    else if((oId & 4095) == 4)
                    {
                        activeEntities[(oId >> 12)].drawInRow(r);
                    }
                    else if(oId == 6)
                    {
                        endUnit.drawInRow(r);
                    }
                }
            }

            // Actors are drawn with the clip cleared, and the row band is set again before the
            // sprite.
            resetClip();

            addClipRect(0, clipLeft, 320, edgeFlags[r] - clipLeft);

            if((s0 & 0xF000) == 0x3000 && r < 12)
            {
                int room = s0 & 2048;
                int d1 = s0 & 2047;

                // & 255 reads the byte as unsigned, and ids with bit 128 set draw nothing.
                if((entityTypeIds[d1]& 255 & 128) == 0)
                {
                    int offy = entityOffsets[d1];
                    int od2 = offy + enemyY[r];
                    int offz2 = enemyVx[r] + 500;
                    offy = enemyVy[r] + colorTable[entityTypeIds[d1] & 255];

                    // This holds only for a positive depth, which keeps the divisions below away
                    // from zero.
                    if(offz2 > 500)
                    {
                        int x0 = 160 + ((od2 * focalLength) / offz2);
                        int y0 = horizonY - ((offy * focalLength) / offz2);

                        int foc = 0;
                        int fw = 0;
                        int fh = 0;
                        int fox = 0;
                        int foy = 0;

                        // scale the sprite down when it is far away
                        if((foc = ((objectScales[(entityTypeIds[d1]& 255)] * focalLength) / offz2)) < 512)
                        {
                            fw =  ((frameWidths[5 + (entityTypeIds[d1] & 255)][0]* foc) >> 9);
                            fh = ((frameHeights[5 + (entityTypeIds[d1]& 255)][0] * foc) >> 9);

                            fox = ((frameOffsetX[5 + (entityTypeIds[d1]& 255)][0] * foc) >> 9);
                            foy = ((frameOffsetY[5 + (entityTypeIds[d1]& 255)][0] * foc) >> 9);
                            if(fw < 1) fw = 1;
                            if(fh < 1) fh = 1;
                        }
                        else
                        {
                            fw = frameWidths[5 + (entityTypeIds[d1] & 255)][0];
                            fh = frameHeights[5 + (entityTypeIds[d1] & 255)][0];
                            fox = frameOffsetX[5 + (entityTypeIds[d1] & 255)][0];
                            foy = frameOffsetY[5 + (entityTypeIds[d1] & 255)][0];
                        }

                        drawBestImage(effectFrames[5 + (entityTypeIds[d1] & 255)][0], foc, frameWidths[5 + (entityTypeIds[d1] & 255)][0], x0, y0,
                                fox, foy, room, edgeFlags[r], fw, fh,
                                frameWidths[5 + (entityTypeIds[d1] & 255)][0], frameHeights[5 + (entityTypeIds[d1] & 255)][0]);
                    }
                }
            }
        }

        resetClip();
    }

    /* Joins two byte strings with a space between them. */
    public static final byte[] concatBytes(byte[] a, byte[] b)
    {
	// One extra byte holds the separating space, so an empty a yields a leading space.
	byte[] tmp = new byte[a.length + b.length + 1];

	for(int i = 0; i < a.length; i++)
	{
	    tmp[i] = a[i];
	}

	tmp[a.length] = ' ';

	for(int i = a.length + 1; i < a.length + b.length + 1; i++)
	{
	    tmp[i] = b[i - (a.length + 1)];
	}

	return tmp;
    }
}
