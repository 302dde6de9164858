import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the game's three data packs (js.png, data.png, message.png) into the folder given as the
 * first argument. The build runs it before the resources are packed.
 */
public class MakePacks {
    // Placeholder art: {width, height, colour}, one flat colour per image.
    static final int[][] IMAGES = {
        {100, 40, 0xc08040}, {216, 24, 0x5a8a4a}, {8, 8, 0xb07050}, {60, 12, 0xe0e0e0},
        {116, 81, 0x2f5f2f}, {100, 40, 0x4060a0}, {152, 60, 0x903030}, {96, 120, 0x3050c0},
    };

    static final int FLOOR = 6, WALL = 9;
    static final int TREE = 1 << 8 | FLOOR, PICKUP = 6 << 8 | FLOOR;

    static int entity(int skillRow) {
        return (34 + skillRow) << 8 | FLOOR;
    }

    // Maps as {columns, rows, then col, row, cell for every cell that is not plain floor}.
    static final int[][] MAPS = {
        { // 0: map 0
            24, 22,
            5, 21, entity(1), 6, 19, entity(1), 9, 19, entity(1), 2, 16, entity(1), 8, 16, entity(1),
            3, 8, entity(9), 2, 9, entity(10), 3, 9, entity(11), 1, 9, entity(3),
            3, 5, entity(1), 4, 1, entity(1), 10, 6, entity(1), 12, 4, entity(1), 13, 8, entity(1),
            15, 9, entity(1), 21, 2, entity(1), 21, 4, entity(1), 22, 8, entity(2), 20, 14, entity(1),
            16, 17, entity(1), 21, 6, entity(1), 21, 18, entity(1), 18, 20, entity(1), 20, 21, entity(1),
            12, 7, PICKUP, 20, 17, PICKUP, 2, 12, PICKUP, 1, 0, PICKUP, 16, 16, PICKUP,
            8, 12, TREE, 17, 5, TREE, 6, 3, TREE,
            15, 12, WALL, 16, 12, WALL, 17, 12, WALL,
        },
        { // 1: map 1
            24, 20,
            5, 8, entity(7), 14, 11, entity(3), 16, 11, entity(4), 11, 5, entity(5),
            2, 2, TREE, 20, 17, TREE,
            3, 15, WALL, 4, 15, WALL,
        },
        { // 2: map 2
            19, 22,
            14, 4, entity(11), 14, 5, entity(12), 1, 1, entity(6), 2, 1, entity(4),
            3, 15, entity(1), 6, 14, entity(1), 11, 10, entity(1), 13, 9, entity(1), 14, 11, entity(1),
            12, 20, entity(1), 16, 12, entity(1), 18, 19, entity(1),
            1, 7, PICKUP, 16, 0, PICKUP, 17, 8, PICKUP, 3, 13, PICKUP,
        },
        { // 3: map 5
            24, 19,
            6, 3, entity(0), 21, 9, entity(1), 11, 3, entity(1), 7, 8, entity(1), 19, 18, entity(1),
            3, 10, entity(2),
            15, 10, PICKUP, 22, 15, PICKUP, 13, 0, PICKUP, 2, 15, PICKUP,
        },
        { // 4: maps 3, 6 and 7
            8, 10,
            4, 3, entity(3), 2, 3, entity(4),
        },
        {8, 10}, // 5: map 4
        {8, 10}, {8, 10}, {8, 10}, // 6 to 8: battle grounds
    };

    // itemTable: type, tab, stat, bonus, -, attribute, bonus, -, rank - 1, score, price, sold, hero step
    static final int[][] ITEMS = {
        {0, 0, 2, 30, 0, -1, 0, 0, 0, 1, 30, 1, 0},      // 金创药
        {0, 0, 3, 30, 0, -1, 0, 0, 0, 1, 50, 1, 0},      // 小还丹
        {1, 1, 5, 5, 0, -1, 0, 0, 0, 0, 40, 1, 0},       // 布衣
        {1, 1, 5, 10, 0, -1, 0, 0, 0, 0, 90, 1, 0},      // 皮衣
        {1, 1, 5, 20, 0, 0, 1, 0, 1, 0, 200, 1, 0},      // 铁甲
        {1, 1, 5, 30, 0, 0, 2, 0, 2, 0, 400, 0, 0},      // 玉蟒袍
        {1, 1, 5, 45, 0, 0, 3, 0, 3, 0, 800, 0, 0},      // 金甲圣衣
        {2, 1, 7, 5, 0, -1, 0, 0, 0, 0, 30, 1, 0},       // 皮鞋
        {2, 1, 7, 10, 0, 2, 1, 0, 1, 0, 120, 1, 0},      // 皮靴
        {2, 1, 7, 20, 0, 2, 2, 0, 2, 0, 300, 0, 0},      // 虎皮靴
        {3, 2, 4, 15, 0, -1, 0, 0, 0, 0, 100, 1, 1},     // 铁剑
        {3, 2, 4, 30, 0, 1, 1, 0, 0, 0, 300, 0, 1},      // 青锋剑
        {3, 2, 4, 50, 0, 1, 2, 0, 2, 0, 600, 1, 1},      // 玄铁剑
        {3, 2, 4, 15, 0, -1, 0, 0, 0, 0, 100, 1, 2},     // 青钢刺
        {3, 2, 4, 30, 0, 1, 1, 0, 1, 0, 300, 1, 2},      // 峨眉刺
        {3, 2, 4, 50, 0, 1, 2, 0, 2, 0, 600, 0, 2},      // 玄冰刺
        {4, 0, 4, 20, 0, -1, 0, 0, 0, 0, 20, 0, 0},      // 追魂镖
        {4, 0, 4, 30, 0, -1, 0, 0, 0, 0, 30, 0, 0},      // 蚊须针
        {4, 0, 4, 40, 0, -1, 0, 0, 1, 0, 40, 0, 0},      // 蜈蚣镖
        {4, 0, 4, 10, 0, -1, 0, 0, 0, 0, 10, 0, 0},      // 老白干
        {4, 0, 4, 15, 0, -1, 0, 0, 0, 0, 15, 0, 0},      // 花雕
        {4, 0, 4, 20, 0, -1, 0, 0, 0, 0, 20, 0, 0},      // 女儿红
        {4, 0, 4, 25, 0, -1, 0, 0, 0, 0, 25, 0, 0},      // 竹叶青
        {2, 1, 7, 2, 0, -1, 0, 0, 0, 0, 10, 1, 0},       // 草鞋
        {-1, 0, -1, 0, 0, 3, 2, 0, 0, 0, 0, 0, 0},       // 妙法莲华
        {-1, -1, -1, 0, 0, -1, 0, 0, 0, 0, 100, 0, 0},   // 狂风诀书
    };

    // skillTable: type, level, -, skillLevelTable row, unit value, -, silver min, max, drop min, max
    static final int[][] FOES = {
        {2, 2, 0, 1, 0, 0, 60, 100, 1, 3},   // 0 the bandits of map 5
        {0, 2, 0, 1, 0, 0, 10, 30, 1, 3},    // 1 roaming thug
        {2, 8, 0, 3, 0, 0, 50, 80, 3, 0},    // 2 hard fighter
        {4, 1, 0, 0, 0, 0, 0, 0, 1, 0},      // 3 townsfolk
        {3, 1, 0, 0, 0, 0, 0, 0, 1, 0},      // 4 figure
        {5, 1, 0, 0, 0, 0, 0, 0, 1, 0},      // 5 figure
        {2, 3, 0, 1, 0, 0, 80, 120, 1, 3},   // 6 the pair on map 2
        {1, 2, 0, 0, 0, 0, 30, 50, 1, 3},    // 7 the fighter of map 1
        {1, 2, 0, 1, 0, 0, 10, 30, 1, 3},    // 8
        {0, 2, 0, 1, 0, 0, 10, 30, 1, 3},    // 9 thugs of map 0
        {1, 2, 0, 1, 0, 0, 10, 30, 1, 3},    // 10
        {2, 2, 0, 1, 0, 0, 10, 30, 1, 3},    // 11 thug, also a challenger on map 2
        {1, 3, 0, 1, 0, 0, 20, 40, 1, 3},    // 12 challenger on map 2
        {0, 2, 0, 1, 0, 0, 10, 30, 1, 3}, {0, 2, 0, 1, 0, 0, 10, 30, 1, 3},
        {0, 2, 0, 1, 0, 0, 10, 30, 1, 3}, {0, 2, 0, 1, 0, 0, 10, 30, 1, 3},
        {0, 2, 0, 1, 0, 0, 10, 30, 1, 3}, {0, 2, 0, 1, 0, 0, 10, 30, 1, 3},
    };

    // Event texts, one block per event id. [P] bottom panel, [Q] top panel, [A]-[F] colours.
    static final String[][] TEXTS = {
        {"[P]十八岁的慕成雪告别父母，独自踏入江湖。", "[P]方向键行走，[A]左功能键[F]打开游戏菜单，[A]右功能键[F]打开功能菜单。"},
        {"[P]村民：村子西北有三个恶霸，专门欺负过路人。"},
        {"[Q]恶霸：小子，识相的就陪我们练练！"},
        {"[P]慕成雪得到了[C]妙法莲华[F]。云青青前来助阵，战斗开始！"},
        {"[P]恶霸们落荒而逃。第一章完，返回标题画面。"},
        {"[P]武师：我在这里守着，闲人勿近。"},
        {"[P]老板娘：客官第一次来吧？门后有商店和药铺。"},
        {"[P]老板娘：常去商店和药铺看看吧。"},
        {"[P]老者：年轻人，行走江湖可不容易。"},
        {"[P]老者传你一口真气，[D]内力上限+25[F]。"},
        {"[P]老者：江湖路远，多加小心。"},
        {"[P]书生：我的[C]青锋剑[F]被西边的强盗抢走了，你能帮我吗？"},
        {"[P]云青青：这是我家，爹爹要我留下。", "[P]慕成雪只好告辞出门。"},
        {"[P]云青青留在了家中，慕成雪独自上路。"},
        {"[Q]挑战者：听说你武功不错，接招吧！"},
        {"[P]挑战者：佩服佩服，后会有期！"},
        {"[Q]云青青赶来相助：我们一起对付他们！"},
        {"[P]强敌倒下，江湖重归平静。游戏结束，谢谢游玩！"},
        {"[P]书生：多谢！先去教训那个武师，他是强盗的同伙。"},
        {"[P]书生：求求你了，除了你没人能帮我。"},
        {"[Q]武师：你多管闲事，看招！"},
        {"[P]武师：我服了……西边的路已经打开了。"},
        {"[P]书生：这正是我的[C]青锋剑[F]！"},
        {"[P]书生传授你[A]双连斩[F]和[A]气疗术[F]。"},
        {"[P]主人：这里是我的家，欢迎来坐坐。"},
        {"[P]药铺掌柜：客官要买点什么药？"},
        {"[Q]强盗头子：想要回青锋剑？先过我这关！"},
        {"[P]书生：强盗头子已被打败，真是大快人心！"},
        {"[P]西边的路被武师的人把守着，暂时过不去。"},
        {"[P]强盗被打败了，得到[C]青锋剑[F]！"},
        {"[P]慕成雪身负重伤，倒在了地上……返回标题画面。"},
        {"[Q][C]内力不足！"},
    };

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        folder.mkdirs();

        byte[][] images = new byte[IMAGES.length][];
        for (int k = 0; k < IMAGES.length; k++) {
            BufferedImage image = new BufferedImage(IMAGES[k][0], IMAGES[k][1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < IMAGES[k][1]; y++)
                for (int x = 0; x < IMAGES[k][0]; x++)
                    image.setRGB(x, y, IMAGES[k][2]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            images[k] = png.toByteArray();
        }
        write(new File(folder, "js.png"), images, true);

        byte[][] blocks = new byte[MAPS.length + 2][];
        for (int k = 0; k < MAPS.length; k++) {
            int[][] cells = new int[MAPS[k][1]][MAPS[k][0]];
            for (int[] row : cells) java.util.Arrays.fill(row, FLOOR);
            for (int i = 2; i < MAPS[k].length; i += 3) cells[MAPS[k][i + 1]][MAPS[k][i]] = MAPS[k][i + 2];
            blocks[k] = rows(cells);
        }
        blocks[MAPS.length] = rows(ITEMS);
        blocks[MAPS.length + 1] = rows(FOES);
        write(new File(folder, "data.png"), blocks, false);

        byte[][] texts = new byte[TEXTS.length][];
        for (int k = 0; k < TEXTS.length; k++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(TEXTS[k].length);
            for (String line : TEXTS[k]) out.writeUTF(line);
            texts[k] = bytes.toByteArray();
        }
        write(new File(folder, "message.png"), texts, false);
    }

    // A block: a short row count, then per row a short length and that many ints.
    static byte[] rows(int[][] table) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(table.length);
        for (int[] row : table) {
            out.writeShort(row.length);
            for (int value : row) out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    /**
     * Entry k is 4 bytes at 4k: short offset and short length (images), or an int offset; either way
     * the offset counts from the end of that entry.
     */
    static void write(File file, byte[][] parts, boolean shortEntries) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        int start = 4 * parts.length;
        for (int k = 0; k < parts.length; k++) {
            int offset = start - (4 * k + 4);
            if (shortEntries) {
                out.writeShort(offset);
                out.writeShort(parts[k].length);
            } else {
                out.writeInt(offset);
            }
            start += parts[k].length;
        }
        for (byte[] part : parts) out.write(part);
        out.close();
    }
}
