/*
 * Plays Chinese chess on a 10-row by 9-column integer board and searches for a computer move. The
 * sign of a square holds the side and the magnitude holds the piece type. Moves are checked in
 * stages: isLegal applies each piece's movement rule, and generateMoves plays each candidate with
 * makeMove, rejects it if it leaves the kings facing or its own king in check, then reverts it
 * with undoMove. searchBest and alphabeta run a minimax search with alpha-beta pruning over those
 * moves, scored by evaluate. Every makeMove must be paired with an undoMove in reverse order,
 * because the search works on the one shared board. The static helpers turn pieces and moves into
 * Chinese notation.
 */
package com.melvitro.music.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ChessEngine {
    // piece types
    public static final int EMPTY = 0;
    public static final int KING = 1;   // 帅/将
    public static final int ADVISOR = 2; // 仕/士
    public static final int ELEPHANT = 3; // 相/象
    public static final int HORSE = 4;   // 马
    public static final int CHARIOT = 5; // 车
    public static final int CANNON = 6;   // 炮
    public static final int PAWN = 7;    // 兵/卒

    public static final int RED = 1;     // 红方 (正)
    public static final int BLACK = -1;  // 黑方 (负)

    /**
     * Indexed board[y][x], with y from 0 (Black's back rank) to 9 (Red's back rank) and x from 0
     * to 8; e.g. a Black horse is stored as -4.
     */
    public int[][] board = new int[10][9];

    /**
     * Material weights per piece type. The king's 10000 outweighs all other material combined, so
     * losing it dominates any evaluate() sum.
     */
    private static int value(int type) {
        switch (type) {
            case PAWN: return 100;
            case ADVISOR: return 200;
            case ELEPHANT: return 200;
            case HORSE: return 400;
            case CANNON: return 450;
            case CHARIOT: return 900;
            case KING: return 10000;
            default: return 0;
        }
    }

    public ChessEngine() {
        reset();
    }

    /**
     * Clears every square, then places both armies as mirror images: Black on rows 0, 2 and 3, and
     * Red on rows 9, 7 and 6.
     */
    public void reset() {
        // clear
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 9; j++)
                board[i][j] = EMPTY;

        // black pieces (y=0..4), row-major: board[y][x]
        int b = BLACK;
        // row0: 車馬象士將士象馬車  => y=0
        board[0][0] = b * CHARIOT;
        board[0][1] = b * HORSE;
        board[0][2] = b * ELEPHANT;
        board[0][3] = b * ADVISOR;
        board[0][4] = b * KING;
        board[0][5] = b * ADVISOR;
        board[0][6] = b * ELEPHANT;
        board[0][7] = b * HORSE;
        board[0][8] = b * CHARIOT;
        // row2: 炮 at col1, col7
        board[2][1] = b * CANNON;
        board[2][7] = b * CANNON;
        // row3: 兵 at 0,2,4,6,8
        board[3][0] = b * PAWN;
        board[3][2] = b * PAWN;
        board[3][4] = b * PAWN;
        board[3][6] = b * PAWN;
        board[3][8] = b * PAWN;

        // red pieces (y=9..5), row 9 is bottom
        int r = RED;
        // row9: 車馬相仕帅仕相馬車
        board[9][0] = r * CHARIOT;
        board[9][1] = r * HORSE;
        board[9][2] = r * ELEPHANT;
        board[9][3] = r * ADVISOR;
        board[9][4] = r * KING;
        board[9][5] = r * ADVISOR;
        board[9][6] = r * ELEPHANT;
        board[9][7] = r * HORSE;
        board[9][8] = r * CHARIOT;
        // row7: 炮 at col1, col7
        board[7][1] = r * CANNON;
        board[7][7] = r * CANNON;
        // row6: 兵 at 0,2,4,6,8
        board[6][0] = r * PAWN;
        board[6][2] = r * PAWN;
        board[6][4] = r * PAWN;
        board[6][6] = r * PAWN;
        board[6][8] = r * PAWN;
    }

    /**
     * Zero is not red, so passing EMPTY here reads as Black; callers test for EMPTY first.
     */
    public static boolean isRed(int piece) { return piece > 0; }
    public static int typeOf(int piece) { return Math.abs(piece); }

    // Red side moves upward (-y), Black side moves downward (+y).
    // "Forward" for pawn = -y for red(+1), +y for black(-1)

    private static boolean inRedPalace(int x, int y) {
        // Red's palace is columns 3–5 of rows 7–9; Black's is the same columns on rows 0–2.
        return x >= 3 && x <= 5 && y >= 7 && y <= 9;
    }

    private static boolean inBlackPalace(int x, int y) {
        return x >= 3 && x <= 5 && y >= 0 && y <= 2;
    }

    // Can this piece at (fx,fy) legally move to (tx,ty)?
    public boolean isLegal(int fx, int fy, int tx, int ty, int side) {
        // Both squares are bounds-checked before any board access, so off-board coordinates give
        // false rather than an exception.
        if (fx < 0 || fx > 8 || fy < 0 || fy > 9) return false;
        if (tx < 0 || tx > 8 || ty < 0 || ty > 9) return false;
        int piece = board[fy][fx];
        if (piece == EMPTY) return false;
        // The moving piece must belong to side, and the target must be empty or an enemy piece;
        // only after that is the piece-specific rule consulted.
        if (isRed(piece) != (side == RED)) return false;
        int target = board[ty][tx];
        if (target != EMPTY && isRed(target) == isRed(piece)) return false;

        switch (typeOf(piece)) {
            case KING:    return legalKing(fx, fy, tx, ty, piece);
            case ADVISOR: return legalAdvisor(fx, fy, tx, ty, piece);
            case ELEPHANT:return legalElephant(fx, fy, tx, ty, piece);
            case HORSE:   return legalHorse(fx, fy, tx, ty);
            case CHARIOT: return legalChariot(fx, fy, tx, ty);
            case CANNON:  return legalCannon(fx, fy, tx, ty);
            case PAWN:    return legalPawn(fx, fy, tx, ty, piece);
            default: return false;
        }
    }

    /**
     * One orthogonal step (dx+dy must be exactly 1) that stays inside its own palace. Kings facing
     * each other on an open file are not checked here; generateMoves rejects that through
     * kingsFace.
     */
    private boolean legalKing(int fx, int fy, int tx, int ty, int piece) {
        int dx = Math.abs(tx - fx), dy = Math.abs(ty - fy);
        if (dx + dy != 1) return false;
        if (isRed(piece)) return inRedPalace(tx, ty);
        return inBlackPalace(tx, ty);
    }

    private boolean legalAdvisor(int fx, int fy, int tx, int ty, int piece) {
        int dx = Math.abs(tx - fx), dy = Math.abs(ty - fy);
        if (dx != 1 || dy != 1) return false;
        if (isRed(piece)) return inRedPalace(tx, ty);
        return inBlackPalace(tx, ty);
    }

    private boolean legalElephant(int fx, int fy, int tx, int ty, int piece) {
        int dx = Math.abs(tx - fx), dy = Math.abs(ty - fy);
        // The elephant's exact 2×2 diagonal is blocked by a piece on the midpoint. It may not land
        // past the river: Red must stay at y ≥ 5, Black at y ≤ 4.
        if (dx != 2 || dy != 2) return false;
        // Center point (eye) must be empty
        if (board[(fy + ty) / 2][(fx + tx) / 2] != EMPTY) return false;
        // Must not cross river
        if (isRed(piece)) return ty >= 5;
        else return ty <= 4;
    }

    /**
     * A 1×2 or 2×1 jump, blocked by a piece on the adjacent orthogonal square in the long
     * direction. From (1,9) to (2,7), for example, dy is 2, so (1,8) must be empty.
     */
    private boolean legalHorse(int fx, int fy, int tx, int ty) {
        int dx = Math.abs(tx - fx), dy = Math.abs(ty - fy);
        if (!((dx == 1 && dy == 2) || (dx == 2 && dy == 1))) return false;
        // Check leg blocking (马腿)
        if (dx == 2) {
            int ex = (fx + tx) / 2;
            if (board[fy][ex] != EMPTY) return false;
        } else {
            int ey = (fy + ty) / 2;
            if (board[ey][fx] != EMPTY) return false;
        }
        return true;
    }

    private boolean legalChariot(int fx, int fy, int tx, int ty) {
        if (fx != tx && fy != ty) return false;
        return pathClear(fx, fy, tx, ty);
    }

    /**
     * A move to an empty square needs no pieces in between, like a chariot; a capture needs
     * exactly one screen piece. From (1,7) to (1,0) with only (1,3) occupied in between, count is
     * 1, so the capture is allowed.
     */
    private boolean legalCannon(int fx, int fy, int tx, int ty) {
        if (fx != tx && fy != ty) return false;
        int count = countBetween(fx, fy, tx, ty);
        if (board[ty][tx] == EMPTY) return count == 0;
        return count == 1; // must capture by jumping exactly one piece
    }

    /**
     * Exactly one orthogonal step, never backward. Before crossing the river (Red at fy ≥ 5, Black
     * at fy ≤ 4) the step must stay in the same column; after crossing, sideways steps are allowed
     * too.
     */
    private boolean legalPawn(int fx, int fy, int tx, int ty, int piece) {
        int dx = Math.abs(tx - fx), dy = Math.abs(ty - fy);
        if (dx + dy != 1) return false;
        if (isRed(piece)) {
            // Red moves up (-y), cannot retreat
            if (ty > fy) return false;
            // On own side: can only move forward
            if (fy >= 5) {
                if (tx != fx) return false;
            }
            return true;
        } else {
            // Black moves down (+y), cannot retreat
            if (ty < fy) return false;
            // On own side: can only move forward
            if (fy <= 4) {
                if (tx != fx) return false;
            }
            return true;
        }
    }

    // Check that every intermediate position between (fx,fy) and (tx,ty) is empty
    private boolean pathClear(int fx, int fy, int tx, int ty) {
        // Scans only the squares strictly between the endpoints. The caller has already ensured
        // they share a file or rank, so one coordinate is fixed.
        if (fx == tx) {
            int mn = Math.min(fy, ty), mx = Math.max(fy, ty);
            for (int y = mn + 1; y < mx; y++)
                if (board[y][fx] != EMPTY) return false;
        } else {
            int mn = Math.min(fx, tx), mx = Math.max(fx, tx);
            for (int x = mn + 1; x < mx; x++)
                if (board[fy][x] != EMPTY) return false;
        }
        return true;
    }

    // Count number of non-empty intermediate positions between two points on same file/rank
    private int countBetween(int fx, int fy, int tx, int ty) {
        // Same scan as pathClear, but it counts the occupied squares instead of stopping at the
        // first one; the cannon needs 0 or 1.
        int count = 0;
        if (fx == tx) {
            int mn = Math.min(fy, ty), mx = Math.max(fy, ty);
            for (int y = mn + 1; y < mx; y++)
                if (board[y][fx] != EMPTY) count++;
        } else {
            int mn = Math.min(fx, tx), mx = Math.max(fx, tx);
            for (int x = mn + 1; x < mx; x++)
                if (board[fy][x] != EMPTY) count++;
        }
        return count;
    }

    // Check if both kings face each other with no pieces between them
    private boolean kingsFace() {
        // Finds each king's column by scanning the whole board. If either king is missing, or they
        // sit in different columns, they are not facing.
        int redKingX = -1, blackKingX = -1;
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 9; x++) {
                if (board[y][x] == KING) redKingX = x;
                if (board[y][x] == -KING) blackKingX = x;
            }
        if (redKingX < 0 || blackKingX < 0 || redKingX != blackKingX) return false;
        int col = redKingX;
        int count = 0;
        for (int y = 0; y < 10; y++)
            if (board[y][col] != EMPTY) count++;
        // Both kings sit in this column, so a total of exactly two occupied squares means nothing
        // stands between them.
        return count == 2;
    }

    // Make a move, return captured piece
    public int makeMove(Move m) {
        // Records the captured value (EMPTY if none) in the Move itself, which undoMove relies on
        // to restore the target square.
        int captured = board[m.toY][m.toX];
        board[m.toY][m.toX] = board[m.fromY][m.fromX];
        board[m.fromY][m.fromX] = EMPTY;
        m.captured = captured;
        return captured;
    }

    /**
     * Must be called on the same Move right after its makeMove, before any other move changes
     * either square.
     */
    public void undoMove(Move m) {
        board[m.fromY][m.fromX] = board[m.toY][m.toX];
        board[m.toY][m.toX] = m.captured;
    }

    /**
     * Tries all 90 target squares for each friendly piece, then simulates each legal candidate. A
     * move survives only if, after it, the kings do not face each other and side's own king is not
     * attacked.
     */
    public List<Move> generateMoves(int side) {
        List<Move> moves = new ArrayList<>();
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 9; x++) {
                int piece = board[y][x];
                if (piece == EMPTY || isRed(piece) != (side == RED)) continue;
                for (int ty = 0; ty < 10; ty++)
                    for (int tx = 0; tx < 9; tx++) {
                        if (!isLegal(x, y, tx, ty, side)) continue;
                        Move m = new Move(x, y, tx, ty);
                        makeMove(m);
                        boolean invalid = kingsFace() || isInCheck(side);
                        undoMove(m);
                        if (!invalid) moves.add(m);
                    }
            }
        return moves;
    }

    // Is the given side's king in check?
    public boolean isInCheck(int side) {
        // Locates side's king by its exact signed value. A missing king counts as in check, so a
        // position without it is never treated as safe.
        int kx = -1, ky = -1;
        int kingVal = side == RED ? KING : -KING;
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 9; x++)
                if (board[y][x] == kingVal) { kx = x; ky = y; }
        if (kx < 0) return true; // king captured

        // Pretend king could be captured by opponent; use isLegal for validation
        int opp = -side;
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 9; x++) {
                int piece = board[y][x];
                if (piece == EMPTY || isRed(piece) != (opp == RED)) continue;
                // Asks whether any enemy piece could legally move onto the king square. isLegal
                // accepts this because the king is an enemy piece to opp.
                if (isLegal(x, y, kx, ky, opp)) return true;
            }
        return false;
    }

    // Evaluate board: positive = red advantage, negative = black advantage
    public int evaluate() {
        // Sums material plus positional bonus, with Black pieces negated. In the start position
        // both sides mirror each other, so the result is 0.
        int sum = 0;
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 9; x++) {
                int piece = board[y][x];
                if (piece == EMPTY) continue;
                int val = value(typeOf(piece)) + positionBonus(typeOf(piece), x, y, isRed(piece));
                if (!isRed(piece)) val = -val;
                sum += val;
            }
        return sum;
    }

    // Simple static position bonus
    private int positionBonus(int type, int x, int y, boolean isRed) {
        // Pawn bonus rewards advancing, plus 60 once across the river. A Red pawn at y=4 gets 60 +
        // (9−4)×6 = 90. Horses, cannons and chariots gain for being near the centre file: a horse
        // on x=4 gets 16, and on x=0 or x=8 it gets 0.
        int bonus = 0;
        switch (type) {
            case PAWN:
                if (isRed) {
                    if (y < 5) bonus += 60;
                    bonus += (9 - y) * 6;
                } else {
                    if (y > 4) bonus += 60;
                    bonus += y * 6;
                }
                break;
            case HORSE:
            case CANNON:
                bonus += (4 - Math.abs(x - 4)) * 4;
                break;
            case CHARIOT:
                bonus += (4 - Math.abs(x - 4)) * 3;
                break;
        }
        return bonus;
    }

    // Alpha-Beta search
    public Move searchBest(int side, int depth) {
        // Root of the search. Red maximises and Black minimises the score.
        List<Move> moves = generateMoves(side);
        if (moves.isEmpty()) return null;
        // Move ordering: captures first
        sortMoves(moves);
        // Moves are already ordered captures-first, so when scores tie the earlier, higher-capture
        // move is kept because only a strictly better score replaces bestMove.
        int best = side == RED ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        Move bestMove = moves.get(0);
        for (Move m : moves) {
            int captured = makeMove(m);
            // Each root move is searched with a full window, so pruning happens only below the
            // root.
            int score = alphabeta(depth - 1, -side, Integer.MIN_VALUE + 1, Integer.MAX_VALUE - 1);
            undoMove(m);
            // Capturing the king ends the search at once, ahead of any score comparison.
            if (Math.abs(captured) == KING) return m; // instant winning move
            if (side == RED ? score > best : score < best) {
                best = score;
                bestMove = m;
            }
        }
        // Occasional random pick among the first few ordered moves at shallow depth
        if (depth <= 1 && rnd.nextInt(100) < 30 && moves.size() > 1) {
            // At depth ≤ 1, with 30% probability, the computed best move is replaced by one of the
            // first up to four ordered moves, which adds variety to weak play.
            bestMove = moves.get(rnd.nextInt(Math.min(4, moves.size())));
        }
        return bestMove;
    }

    private final Random rnd = new Random();

    /**
     * Minimax with alpha-beta pruning. Red nodes raise alpha and Black nodes lower beta, and a
     * node stops trying moves once beta ≤ alpha.
     */
    private int alphabeta(int depth, int side, int alpha, int beta) {
        // The depth limit is checked before move generation, so a mate sitting exactly at the
        // horizon is scored by material only.
        if (depth <= 0) return evaluate();
        List<Move> moves = generateMoves(side);
        if (moves.isEmpty()) {
            // no legal moves = checkmate/stalemate
            if (isInCheck(side)) return side == RED ? -30000 : 30000;
            return 0;
        }
        sortMoves(moves);
        if (side == RED) {
            int best = Integer.MIN_VALUE + 1;
            for (Move m : moves) {
                int captured = makeMove(m);
                // Capturing the king returns the mate score at once; undoMove comes first so the
                // board stays consistent for the caller.
                if (Math.abs(captured) == KING) { undoMove(m); return 30000; }
                int score = alphabeta(depth - 1, -side, alpha, beta);
                undoMove(m);
                if (score > best) best = score;
                if (best > alpha) alpha = best;
                if (beta <= alpha) break;
            }
            return best;
        } else {
            int best = Integer.MAX_VALUE - 1;
            for (Move m : moves) {
                int captured = makeMove(m);
                if (Math.abs(captured) == KING) { undoMove(m); return -30000; }
                int score = alphabeta(depth - 1, -side, alpha, beta);
                undoMove(m);
                if (score < best) best = score;
                if (best < beta) beta = best;
                if (beta <= alpha) break;
            }
            return best;
        }
    }

    /**
     * Stable insertion sort, descending by the value of the piece on each target square. For
     * example, moves capturing a chariot, nothing and a horse come out as 900, 400, 0.
     */
    private void sortMoves(List<Move> moves) {
        // Simple insertion sort by captured piece value descending
        for (int i = 1; i < moves.size(); i++) {
            Move key = moves.get(i);
            int keyVal = capValue(key);
            int j = i - 1;
            while (j >= 0 && capValue(moves.get(j)) < keyVal) {
                moves.set(j + 1, moves.get(j));
                j--;
            }
            moves.set(j + 1, key);
        }
    }

    /**
     * Reads the board's current target square, so it is only meaningful before the move is made.
     */
    private int capValue(Move m) {
        int captured = board[m.toY][m.toX];
        if (captured == EMPTY) return 0;
        return value(typeOf(captured));
    }

    // ---- helpers for notation ----
    public static String pieceName(int piece) {
        // Black's cannon uses a different character from Red's; horses and chariots share one
        // character for both sides.
        if (piece == EMPTY) return "";
        boolean red = isRed(piece);
        switch (typeOf(piece)) {
            case KING: return red ? "帅" : "将";
            case ADVISOR: return red ? "仕" : "士";
            case ELEPHANT: return red ? "相" : "象";
            case HORSE: return "马";
            case CHARIOT: return "车";
            case CANNON: return red ? "炮" : "砲";
            case PAWN: return red ? "兵" : "卒";
        }
        return "";
    }

    /**
     * Builds notation as piece, source column, direction, and then target column or step count.
     * Red uses Chinese numerals counted from its right (x=8 → 一), and Black uses digits counted
     * from x=0. For example, a Red pawn moving from (2,6) to (2,5) gives 兵七进一.
     */
    public static String moveText(int piece, int fx, int fy, int tx, int ty, boolean gameMode) {
        String name = pieceName(piece);
        boolean red = isRed(piece);
        // Column labels
        String[] reds = {"一","二","三","四","五","六","七","八","九"};
        String[] blacks = {"1","2","3","4","5","6","7","8","9"};
        String[] cols = red ? reds : blacks;
        // Column: red counts from right(1) to left(9), black from left(1) to right(9)
        // Internal x: 0=左 ... 8=右
        String fc;
        if (red) {
            fc = cols[8 - fx];
        } else {
            fc = cols[fx];
        }
        String dir;
        // Forward means decreasing y for Red and increasing y for Black; equal rows mean a
        // sideways move.
        if (fy == ty) {
            dir = "平";
        } else if (red ? ty < fy : ty > fy) {
            dir = "进";
        } else {
            dir = "退";
        }
        // Target column for sideways moves and for the diagonal movers (horse, elephant,
        // advisor), step count otherwise
        String dc;
        int t = typeOf(piece);
        // Sideways moves and the three diagonal movers give the destination column. Straight moves
        // give the number of rows travelled, e.g. a Red chariot moving 9 rows gives cols[8] = 九.
        if (fy == ty || t == HORSE || t == ELEPHANT || t == ADVISOR) {
            dc = red ? cols[8 - tx] : (tx + 1) + "";
        } else {
            int steps = Math.abs(ty - fy);
            dc = red ? cols[steps - 1] : (steps + "");
        }
        // Format: 兵七进一 or 将5平6 or 车2进9
        return name + fc + dir + dc + (gameMode ? "" : "");
    }

    /**
     * Replaces each ASCII digit with its Chinese numeral and leaves other characters unchanged, so
     * "5平6" becomes "五平六".
     */
    public static String toChinese(String num) {
        String[] cn = {"零","一","二","三","四","五","六","七","八","九"};
        StringBuilder sb = new StringBuilder();
        for (char c : num.toCharArray()) {
            if (c >= '0' && c <= '9') sb.append(cn[c - '0']);
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * From/to squares use the same x,y convention as board; captured is filled in by makeMove and
     * read back by undoMove.
     */
    public static class Move {
        public int fromX, fromY, toX, toY, captured;
        public Move(int fx, int fy, int tx, int ty) {
            fromX = fx; fromY = fy; toX = tx; toY = ty;
        }
    }
}
