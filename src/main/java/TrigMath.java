import java.util.Random;

/**
 * The ride: the train on the track, its states from the opening wipe to the closing one, and the
 * small sums the game draws with. Lengths are in 1/256 pixels, speeds in 1/256 pixels a frame.
 */
final class TrigMath {
    private static final int RIDE = 1;
    private static final int CARS = 3;
    private static final int CAR_GAP = 22 << 8;
    private static final int GRAVITY = 77;
    private static final int PUSH = 31;
    private static final int BRAKE = 64;
    private static final int HOP = 5 << 8;
    // RaceRenderer squares a car's speed in world units: 10 pixels a frame keeps that in an int
    private static final int MAX_SPEED = 10 << 8;
    private static final int HINTS = 4;
    private static final Random RANDOM = new Random();

    static int state;
    // the train: the cars, then the end of the last one, in world units (RaceRenderer.fixedToPixel)
    static int pointCount = CARS + 1;
    static final int[] pointX = new int[CARS + 1];
    static final int[] pointY = new int[CARS + 1];
    static final int[] pointAngle = new int[CARS + 1];
    static final int[] velocityX = new int[CARS + 1];
    static final int[] velocityY = new int[CARS + 1];
    // two bits a car: its wheels that touch the rail
    static int sideMask;

    private final DCLoop game;
    boolean leftHeld;
    boolean rightHeld;
    boolean firePressed;

    // the state to enter once the panel is open or closed, and the frames in the state
    private int next;
    private int timer;
    // on the rail: the front car's place along the track and its speed
    private int position;
    private int speed;
    // in the air: the front car's place and speed, the segment below it, and the frames since it fell
    private boolean flying;
    private boolean fallen;
    private int flyX, flyY, flyVX, flyVY, flyAngle, flySegment, fallFrames;
    private int frames;
    private int hits;
    private int passed;
    private int lastScenery;

    TrigMath(DCLoop game) {
        this.game = game;
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    // r times the sine of the angle in degrees
    static final int sinScaled(int angle, int r) {
        return (int) (Math.sin(Math.toRadians(angle)) * r);
    }

    static final int sqrt(int n) {
        int root = 0;
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            if ((root + bit) * (root + bit) <= n) {
                root += bit;
            }
        }
        return root;
    }

    // a random int in [0, n)
    static final int random(int n) {
        return RANDOM.nextInt(n);
    }

    final void clear() {
        DCLoop.paused = false;
        DCLoop.messageShown = false;
        DCLoop.awaitingInput = false;
        game.score = 0;
        game.displayedScore = 0;
        game.phase = 0;
        game.distance = 0;
        Parallax.clear();
    }

    final void start() {
        Track.build(DCLoop.stage);
        position = CARS * CAR_GAP;
        speed = 0;
        flying = false;
        fallen = false;
        frames = 0;
        hits = 0;
        passed = 0;
        game.bestDistance = DCLoop.stats[DCLoop.stage / 5];
        game.hudVisible = false;
        game.stopped = true;
        game.drawWheels = true;
        game.showIndicator = false;
        enter(16);
        placeTrain();
        DCLoop.cameraY = RaceRenderer.fixedToPixel(pointY[0]) - GameMIDlet.screenHeight / 2;
        followTrain();
        lastScenery = DCLoop.cameraX;
    }

    // opens the pause menu, while the ride is on
    final void pause() {
        if (GameState.state() == 34) {
            game.screens.enter(33);
        }
    }

    // one frame of the ride: true once, when the stage is over
    final boolean update(int tick, int time) {
        if (GameState.state() != 34) {
            return false;
        }
        timer++;
        DCLoop.blinkTimer = (DCLoop.blinkTimer + 1) % 10;
        switch (state) {
            case 0:
            case 16:
                if (game.openTimer > 28) {
                    game.hudVisible = true;
                    enter(19);
                }
                break;
            case 19:
            case 20:
            case 21:
                if (timer > 25) {
                    if (state < 21) {
                        enter(state + 1);
                    } else if (StageData.nextHint < HINTS) {
                        openPanel(8);
                    } else {
                        startRiding();
                    }
                }
                break;
            case 7:
                if (game.openTimer * 10 >= 90 + (RaceRenderer.frameSizes[52] & 65535)) {
                    enter(next);
                    if (state == 8) {
                        game.showHint(StageData.nextHint);
                    }
                }
                break;
            case 8:
                // fire has closed the hint
                StageData.nextHint++;
                closePanel(RIDE);
                break;
            case 10:
            case 17:
                if (firePressed || timer > 125) {
                    closePanel(14);
                }
                break;
            case 9:
            case 18:
                if (game.closeTimer * 10 >= (RaceRenderer.frameSizes[52] & 65535)) {
                    if (next == RIDE) {
                        startRiding();
                    } else {
                        game.closeTimer = 0;
                        enter(14);
                    }
                }
                break;
            case 14:
                if (game.closeTimer >= 28) {
                    enter(15);
                }
                break;
            case 15:
                return true;
            default:
                ride();
                break;
        }
        firePressed = false;
        placeTrain();
        followTrain();
        return false;
    }

    private void enter(int s) {
        state = s;
        timer = 0;
    }

    private void startRiding() {
        game.stopped = false;
        game.showIndicator = true;
        enter(RIDE);
    }

    private void openPanel(int panel) {
        next = panel;
        game.openTimer = 0;
        enter(7);
    }

    private void closePanel(int after) {
        next = after;
        // from -9 the panel shrinks from its full height
        game.closeTimer = -9;
        enter(state == 17 ? 18 : 9);
    }

    private void ride() {
        frames++;
        if (flying) {
            fly();
            return;
        }
        int segment = segmentAt(position);
        int angle = Track.angles[segment];
        int cos = sinScaled(angle + 90, 1024);
        speed += GRAVITY * sinScaled(angle, 1024) / 1024;
        if (rightHeld) {
            speed += PUSH;
        }
        if (leftHeld) {
            speed = speed > BRAKE ? speed - BRAKE : speed < -BRAKE ? speed + BRAKE : 0;
        }
        speed -= speed >> 7;
        speed = max(-MAX_SPEED, min(speed, MAX_SPEED));
        if (cos < 0 && tooSlow(segment, -cos)) {
            // it falls off the loop
            takeOff(segment, angle, 0);
            fallen = true;
            return;
        }
        if (firePressed && cos > 0) {
            takeOff(segment, angle, HOP);
            return;
        }
        position = max(CARS * CAR_GAP, position + speed);
        int end = Track.distances[Track.count - 1] << 8;
        segment = segmentAt(min(position, end - 1));
        for (; passed < segment; passed++) {
            int kind = Track.flags[passed + 1] >> 16 & 255;
            if (kind != 0) {
                game.score += kind * 100;
                hits++;
                message(105, 3);
            }
        }
        game.distance = max(game.distance, min(position, end) >> 8);
        if (position >= end) {
            finish(true);
        } else if (Track.isBreak(segment)) {
            takeOff(segment, Track.angles[segment - 1], 0);
        } else {
            warnAhead(segment);
        }
    }

    // the train needs speed squared over the radius to stay on the rail where it hangs upside down
    private boolean tooSlow(int segment, int hanging) {
        int turn = Math.abs((Track.angles[segment] - Track.angles[segment + 1] + 540) % 360 - 180);
        int length = Track.distances[segment + 1] - Track.distances[segment];
        return (long) speed * speed * turn * 4 < 57L * length * GRAVITY * hanging;
    }

    // a message the first time a loop or a gap comes into view
    private void warnAhead(int segment) {
        for (int i = segment; i < min(segment + 30, Track.count - 1); i++) {
            if (Track.isBreak(i)) {
                message(104, 2);
            } else if (sinScaled(Track.angles[i] + 90, 1024) < 0) {
                message(103, 1);
            }
        }
    }

    private void message(int text, int flag) {
        if ((DCLoop.shownMask >> flag & 1) == 0) {
            DCLoop.blinkTimer = 0;
            game.showMessage(text, flag);
        }
    }

    private void takeOff(int segment, int angle, int hop) {
        flying = true;
        flyX = pointOn(Track.leftX, segment, position);
        flyY = pointOn(Track.leftY, segment, position);
        flyVX = sinScaled(angle + 90, speed) + sinScaled(angle, hop);
        flyVY = sinScaled(angle, speed) - sinScaled(angle + 90, hop);
        flyAngle = angle;
        flySegment = segment;
        fallFrames = 0;
    }

    private void fly() {
        flyVY += GRAVITY;
        flyX += flyVX;
        flyY += flyVY;
        int x = flyX >> 8;
        int y = flyY >> 8;
        int j = flySegment;
        while (j < Track.count - 2 && Track.leftX[j + 1] <= x) {
            j++;
        }
        while (j > 0 && Track.leftX[j] > x) {
            j--;
        }
        flySegment = j;
        int x0 = Track.leftX[j];
        int x1 = Track.leftX[j + 1];
        if (!fallen && Track.isBreak(j)) {
            // over a gap: below its far side it can't land any more
            fallen = y > Track.leftY[j + 1] + 16;
        } else if (!fallen && x1 > x0) {
            int railY = Track.leftY[j] + (Track.leftY[j + 1] - Track.leftY[j]) * (x - x0) / (x1 - x0);
            if (y >= railY && y - railY <= (flyVY >> 8) + 6) {
                land(j, x0, x1);
            } else if (y >= railY) {
                fallen = true;
            }
        }
        if (fallen && ++fallFrames > 25) {
            game.drawWheels = false;
            finish(false);
        }
    }

    private void land(int segment, int x0, int x1) {
        int angle = Track.angles[segment];
        int length = Track.distances[segment + 1] - Track.distances[segment];
        position = (Track.distances[segment] << 8) + (flyX - (x0 << 8)) * length / (x1 - x0);
        speed = sinScaled(angle + 90, flyVX) + sinScaled(angle, flyVY);
        flying = false;
    }

    // the end of the stage: the result panel after a win, the fall panel after a fall
    private void finish(boolean won) {
        game.stopped = true;
        game.showIndicator = false;
        game.setStageWon(won);
        int theme = DCLoop.stage / 5;
        DCLoop.stats[theme] = max(DCLoop.stats[theme], game.distance);
        game.bestDistance = DCLoop.stats[theme];
        if (won) {
            game.phase = 3;
            game.bonus += (Track.distances[Track.count - 1] / 8 - frames) * 2;
            game.progress = max(game.progress, min(DCLoop.stage + 2, 15));
            StageData.openTheme = min((game.progress - 1) / 5, 2);
            if (game.progress > 5) {
                GameState.setStatus(16, 0);
            }
            if (game.progress > 10) {
                GameState.setStatus(15, 0);
            }
        }
        int total = game.score + game.bonus;
        if (game.mode == 3) {
            if (won) {
                game.stageProgress = DCLoop.stage + 1;
                DCLoop.totalScore += total;
            }
            game.lastHits = hits;
            game.stageHits = hits;
            game.campaignScore = DCLoop.totalScore;
        } else if (game.mode == 8) {
            DCLoop.scores[DCLoop.tierCount] = total;
        }
        openPanel(won ? 10 : 17);
    }

    private static int segmentAt(int position) {
        int low = 0;
        int high = Track.count - 2;
        while (low < high) {
            int mid = (low + high + 1) >> 1;
            if (Track.distances[mid] << 8 <= position) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    // the rail's x or y at a place along segment i, in 1/256 pixels
    private static int pointOn(int[] rail, int i, int position) {
        int length = Track.distances[i + 1] - Track.distances[i];
        return (rail[i] << 8) + (rail[i + 1] - rail[i]) * (position - (Track.distances[i] << 8)) / length;
    }

    // puts the cars on the rail behind the front one, or in a row behind it in the air
    private void placeTrain() {
        for (int k = 0; k <= CARS; k++) {
            int x, y, angle, v;
            if (flying) {
                x = flyX - sinScaled(flyAngle + 90, k * CAR_GAP);
                y = flyY - sinScaled(flyAngle, k * CAR_GAP);
                angle = flyAngle;
                velocityX[k] = toWorld(flyVX);
                velocityY[k] = toWorld(flyVY);
            } else {
                int at = max(0, position - k * CAR_GAP);
                int segment = segmentAt(at);
                x = pointOn(Track.leftX, segment, at);
                y = pointOn(Track.leftY, segment, at);
                angle = Track.angles[segment];
                velocityX[k] = toWorld(sinScaled(angle + 90, speed));
                velocityY[k] = toWorld(sinScaled(angle, speed));
            }
            pointX[k] = toWorld(x);
            pointY[k] = toWorld(y);
            pointAngle[k] = angle;
        }
        sideMask = flying ? 0 : (1 << 2 * CARS) - 1;
    }

    // 1/256 pixels to the world units that RaceRenderer.fixedToPixel turns into pixels
    private static int toWorld(int position) {
        return (position << 8) / 15;
    }

    // the camera keeps the front car a third of the screen from the left, and follows it up and down
    private void followTrain() {
        int x = RaceRenderer.fixedToPixel(pointX[0]);
        int y = RaceRenderer.fixedToPixel(pointY[0]);
        DCLoop.cameraX = x - GameMIDlet.screenWidth / 3;
        DCLoop.cameraY += (y - GameMIDlet.screenHeight / 2 - DCLoop.cameraY) / 4;
        game.parallaxX = -1;
        game.parallaxY = 0;
        if (DCLoop.cameraX - lastScenery > 64) {
            lastScenery = DCLoop.cameraX;
            Parallax.add(DCLoop.cameraX);
        }
    }
}
