/*
 * Builds two fixed first-run payloads from six embedded puzzle strings. Each language gets two
 * skanwords and one crossword, which game() wraps into entries and joins to a user block. The
 * puzzle strings are constant expressions made only of literals, so they are ready when the static
 * initializers of initString and initStringEn call game(). Nothing here parses the JSON. In both
 * payloads, the games_ids list names the same ids that are passed to game().
 */
package org.torrinex.global.utils;

import org.json.JSONObject;
import org.torrinex.global.models.GameModel;

/**
 * First-run data that GameManager.initUser imports before the server is asked: a user and the
 * bundled games, Russian (initString) and English (initStringEn). Each one's toString() is an
 * InitResponseModel JSON; a game's "data" is its skanword or crossword JSON as a string. The ids
 * are among UserManager's free games; scanwords have game type 2, crosswords type 1.
 */
public class Crosses {

    /**
     * Each inner mask array is one column x, with its cells going down y, and false marks a cell
     * without a letter: row 0 and column 0, where the clues sit. The clues line up only when the
     * mask is read this way: question 4 at (1,0) runs down column 1 as л-и-с-а, while question 1
     * at (0,1) reads mask[1][1] to mask[4][1] as л-у-н-а. Question 7 has length 3, so cell (4,4)
     * belongs only to the row-4 answer. In formatted, "_" splits the clue into cell lines, so
     * Рисунок_на ткани gives two lines. Horizontal clues use arrow type 0 and vertical ones use 1.
     */
    private static final String SCAN_RU_1 = "{\"level\":1,\"settings\":{\"width\":5,\"height\":5},\"mask\":[[false,false,false,false,false],[false,\"л\",\"и\",\"с\",\"а\"],[false,\"у\",\"з\",\"о\",\"р\"],[false,\"н\",\"о\",\"р\",\"а\"],[false,\"а\",\"к\",\"т\",\"б\"]],\"keyword\":{\"cells\":[{\"number\":1,\"x\":2,\"y\":2},{\"number\":2,\"x\":3,\"y\":2},{\"number\":3,\"x\":3,\"y\":1},{\"number\":4,\"x\":4,\"y\":3}]},\"questions\":["
            + "{\"id\":\"1\",\"question\":{\"x\":0,\"y\":1,\"orientation\":\"horizontal\",\"value\":{\"type\":\"text\",\"original\":\"Спутник Земли\",\"formatted\":\"Спутник_Земли\"}},\"answer\":{\"x\":1,\"y\":1,\"length\":4},\"arrow\":{\"type\":0}},"
            + "{\"id\":\"2\",\"question\":{\"x\":0,\"y\":3,\"orientation\":\"horizontal\",\"value\":{\"type\":\"text\",\"original\":\"Вид, разряд\",\"formatted\":\"Вид,_разряд\"}},\"answer\":{\"x\":1,\"y\":3,\"length\":4},\"arrow\":{\"type\":0}},"
            + "{\"id\":\"3\",\"question\":{\"x\":0,\"y\":4,\"orientation\":\"horizontal\",\"value\":{\"type\":\"text\",\"original\":\"Житель Аравии\",\"formatted\":\"Житель_Аравии\"}},\"answer\":{\"x\":1,\"y\":4,\"length\":4},\"arrow\":{\"type\":0}},"
            + "{\"id\":\"4\",\"question\":{\"x\":1,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Рыжая плутовка\",\"formatted\":\"Рыжая_плутовка\"}},\"answer\":{\"x\":1,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"5\",\"question\":{\"x\":2,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Рисунок на ткани\",\"formatted\":\"Рисунок_на ткани\"}},\"answer\":{\"x\":2,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"6\",\"question\":{\"x\":3,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Жилище крота\",\"formatted\":\"Жилище_крота\"}},\"answer\":{\"x\":3,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"7\",\"question\":{\"x\":4,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Часть пьесы\",\"formatted\":\"Часть_пьесы\"}},\"answer\":{\"x\":4,\"y\":1,\"length\":3},\"arrow\":{\"type\":1}}"
            + "]}";

    /**
     * The first clue is a picture with no url, only base64 PNG data in encode, shown over a 1 by 1
     * cell block. The replace entry names cell (1,3), where column 1 holds ё, with е as
     * letterSource and ё as letterTarget; there cellX and cellY are JSON strings, unlike the
     * numeric x and y elsewhere. This puzzle has no keyword block.
     */
    private static final String SCAN_RU_2 = "{\"level\":1,\"settings\":{\"width\":5,\"height\":5},\"mask\":[[false,false,false,false,false],[false,\"к\",\"л\",\"ё\",\"н\"],[false,\"р\",\"о\",\"л\",\"ь\"],[false,\"у\",\"т\",\"к\",\"а\"],[false,\"г\",\"л\",\"а\",\"з\"]],\"replace\":[{\"cellX\":\"1\",\"cellY\":\"3\",\"letterSource\":\"е\",\"letterTarget\":\"ё\"}],\"questions\":["
            + "{\"id\":\"1\",\"question\":{\"x\":0,\"y\":1,\"orientation\":\"horizontal\",\"value\":{\"type\":\"image\",\"original\":\"Что на картинке?\",\"encode\":\"iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAABlBMVEX///8eiOVgQFmwAAAAU0lEQVR42u3UOxIAEBAE0e37X1oiQ2nFKoGJX7SfiXgn1Dg1sTSxrisZxLpGWghOgpQWgpTHIUj54d4gE3d9/h79KyR8oS8AXykLJeVrb6FIr6YAcE0DkZkw4gkAAAAASUVORK5CYII=\",\"format\":\"png\",\"width\":1,\"height\":1}},\"answer\":{\"x\":1,\"y\":1,\"length\":4},\"arrow\":{\"type\":0}},"
            + "{\"id\":\"2\",\"question\":{\"x\":0,\"y\":3,\"orientation\":\"horizontal\",\"value\":{\"type\":\"text\",\"original\":\"Колючее дерево\",\"formatted\":\"Колючее_дерево\"}},\"answer\":{\"x\":1,\"y\":3,\"length\":4},\"arrow\":{\"type\":0}},"
            + "{\"id\":\"3\",\"question\":{\"x\":1,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Символ Канады\",\"formatted\":\"Символ_Канады\"}},\"answer\":{\"x\":1,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"4\",\"question\":{\"x\":2,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Работа актёра\",\"formatted\":\"Работа_актёра\"}},\"answer\":{\"x\":2,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"5\",\"question\":{\"x\":3,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Кряква\",\"formatted\":\"Кряква\"}},\"answer\":{\"x\":3,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"6\",\"question\":{\"x\":4,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Орган зрения\",\"formatted\":\"Орган_зрения\"}},\"answer\":{\"x\":4,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}}"
            + "]}";

    /**
     * Entries place words by position and direction, with across running along x and down along y,
     * and they share letters where they cross. СЛОН and СОК meet at (0,0), and НОРА starts at
     * (3,0) on СЛОН's fourth letter. КОБРА at (0,2) takes К from СОК and Р from НОРА at (3,2), and
     * ОСА starts on КОБРА's О at (1,2). Each length equals the letter count of its solution, and
     * the top-level id equals the game id 4 given to game().
     */
    private static final String CROSS_RU = "{\"id\":\"4\",\"number\":\"4\",\"name\":\"Кроссворд №4\",\"date\":\"2018-01-01\",\"crosswordType\":\"quick\",\"solutionAvailable\":\"true\",\"dimensions\":{\"cols\":5,\"rows\":5},\"entries\":["
            + "{\"id\":\"1-across\",\"number\":1,\"humanNumber\":\"1\",\"clue\":\"Животное с хоботом\",\"direction\":\"across\",\"length\":4,\"group\":[\"1-across\"],\"position\":{\"x\":0,\"y\":0},\"separatorLocations\":{},\"solution\":\"СЛОН\"},"
            + "{\"id\":\"3-across\",\"number\":3,\"humanNumber\":\"3\",\"clue\":\"Очковая змея\",\"direction\":\"across\",\"length\":5,\"group\":[\"3-across\"],\"position\":{\"x\":0,\"y\":2},\"separatorLocations\":{},\"solution\":\"КОБРА\"},"
            + "{\"id\":\"1-down\",\"number\":1,\"humanNumber\":\"1\",\"clue\":\"Напиток из фруктов\",\"direction\":\"down\",\"length\":3,\"group\":[\"1-down\"],\"position\":{\"x\":0,\"y\":0},\"separatorLocations\":{},\"solution\":\"СОК\"},"
            + "{\"id\":\"2-down\",\"number\":2,\"humanNumber\":\"2\",\"clue\":\"Жилище лисы\",\"direction\":\"down\",\"length\":4,\"group\":[\"2-down\"],\"position\":{\"x\":3,\"y\":0},\"separatorLocations\":{},\"solution\":\"НОРА\"},"
            + "{\"id\":\"4-down\",\"number\":4,\"humanNumber\":\"4\",\"clue\":\"Жалящее насекомое\",\"direction\":\"down\",\"length\":3,\"group\":[\"4-down\"],\"position\":{\"x\":1,\"y\":2},\"separatorLocations\":{},\"solution\":\"ОСА\"}"
            + "]}";

    /**
     * Read column by column, as in SCAN_RU_1: column 1 gives s-a-g-a for the vertical clue, and
     * row 1, mask[1][1] to mask[4][1], gives s-t-a-r. The keyword cells are listed in number
     * order, not grid order: 1 at (3,2), 2 at (2,2), 3 at (3,3) and 4 at (2,4). Rows 2 and 4 have
     * no horizontal clue, so their letters are reached only through the vertical answers.
     */
    private static final String SCAN_EN_1 = "{\"level\":1,\"settings\":{\"width\":5,\"height\":5},\"mask\":[[false,false,false,false,false],[false,\"s\",\"a\",\"g\",\"a\"],[false,\"t\",\"o\",\"r\",\"n\"],[false,\"a\",\"c\",\"i\",\"d\"],[false,\"r\",\"o\",\"p\",\"e\"]],\"keyword\":{\"cells\":[{\"number\":1,\"x\":3,\"y\":2},{\"number\":2,\"x\":2,\"y\":2},{\"number\":3,\"x\":3,\"y\":3},{\"number\":4,\"x\":2,\"y\":4}]},\"questions\":["
            + "{\"id\":\"1\",\"question\":{\"x\":0,\"y\":1,\"orientation\":\"horizontal\",\"value\":{\"type\":\"text\",\"original\":\"Sun, for one\",\"formatted\":\"Sun,_for one\"}},\"answer\":{\"x\":1,\"y\":1,\"length\":4},\"arrow\":{\"type\":0}},"
            + "{\"id\":\"2\",\"question\":{\"x\":0,\"y\":3,\"orientation\":\"horizontal\",\"value\":{\"type\":\"text\",\"original\":\"Firm hold\",\"formatted\":\"Firm_hold\"}},\"answer\":{\"x\":1,\"y\":3,\"length\":4},\"arrow\":{\"type\":0}},"
            + "{\"id\":\"3\",\"question\":{\"x\":1,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Heroic tale\",\"formatted\":\"Heroic_tale\"}},\"answer\":{\"x\":1,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"4\",\"question\":{\"x\":2,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Ripped\",\"formatted\":\"Ripped\"}},\"answer\":{\"x\":2,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"5\",\"question\":{\"x\":3,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Sour chemical\",\"formatted\":\"Sour_chemical\"}},\"answer\":{\"x\":3,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"6\",\"question\":{\"x\":4,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Thick cord\",\"formatted\":\"Thick_cord\"}},\"answer\":{\"x\":4,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}}"
            + "]}";

    /**
     * Same layout as SCAN_RU_2, with the same encode data for its picture clue. It has no replace
     * list or keyword, and all six answers are four cells long.
     */
    private static final String SCAN_EN_2 = "{\"level\":1,\"settings\":{\"width\":5,\"height\":5},\"mask\":[[false,false,false,false,false],[false,\"d\",\"e\",\"a\",\"l\"],[false,\"i\",\"d\",\"l\",\"e\"],[false,\"s\",\"n\",\"o\",\"w\"],[false,\"c\",\"h\",\"e\",\"f\"]],\"questions\":["
            + "{\"id\":\"1\",\"question\":{\"x\":0,\"y\":1,\"orientation\":\"horizontal\",\"value\":{\"type\":\"image\",\"original\":\"What is in the picture?\",\"encode\":\"iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAABlBMVEX///8eiOVgQFmwAAAAU0lEQVR42u3UOxIAEBAE0e37X1oiQ2nFKoGJX7SfiXgn1Dg1sTSxrisZxLpGWghOgpQWgpTHIUj54d4gE3d9/h79KyR8oS8AXykLJeVrb6FIr6YAcE0DkZkw4gkAAAAASUVORK5CYII=\",\"format\":\"png\",\"width\":1,\"height\":1}},\"answer\":{\"x\":1,\"y\":1,\"length\":4},\"arrow\":{\"type\":0}},"
            + "{\"id\":\"2\",\"question\":{\"x\":0,\"y\":3,\"orientation\":\"horizontal\",\"value\":{\"type\":\"text\",\"original\":\"Healing plant\",\"formatted\":\"Healing_plant\"}},\"answer\":{\"x\":1,\"y\":3,\"length\":4},\"arrow\":{\"type\":0}},"
            + "{\"id\":\"3\",\"question\":{\"x\":1,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Bargain\",\"formatted\":\"Bargain\"}},\"answer\":{\"x\":1,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"4\",\"question\":{\"x\":2,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Not working\",\"formatted\":\"Not_working\"}},\"answer\":{\"x\":2,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"5\",\"question\":{\"x\":3,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Winter flakes\",\"formatted\":\"Winter_flakes\"}},\"answer\":{\"x\":3,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}},"
            + "{\"id\":\"6\",\"question\":{\"x\":4,\"y\":0,\"orientation\":\"vertical\",\"value\":{\"type\":\"text\",\"original\":\"Head cook\",\"formatted\":\"Head_cook\"}},\"answer\":{\"x\":4,\"y\":1,\"length\":4},\"arrow\":{\"type\":1}}"
            + "]}";

    /**
     * Same grid, positions and lengths as CROSS_RU. BEAR and BAT share B at (0,0), and ROSE starts
     * on BEAR's R at (3,0). TOAST at (0,2) crosses BAT's T and ROSE's S at (3,2), and OWL starts
     * on TOAST's O at (1,2). The id 49 matches the game id given to game().
     */
    private static final String CROSS_EN = "{\"id\":\"49\",\"number\":\"49\",\"name\":\"Crossword No. 49\",\"date\":\"2018-01-01\",\"crosswordType\":\"quick\",\"solutionAvailable\":\"true\",\"dimensions\":{\"cols\":5,\"rows\":5},\"entries\":["
            + "{\"id\":\"1-across\",\"number\":1,\"humanNumber\":\"1\",\"clue\":\"Large furry animal\",\"direction\":\"across\",\"length\":4,\"group\":[\"1-across\"],\"position\":{\"x\":0,\"y\":0},\"separatorLocations\":{},\"solution\":\"BEAR\"},"
            + "{\"id\":\"3-across\",\"number\":3,\"humanNumber\":\"3\",\"clue\":\"Browned bread\",\"direction\":\"across\",\"length\":5,\"group\":[\"3-across\"],\"position\":{\"x\":0,\"y\":2},\"separatorLocations\":{},\"solution\":\"TOAST\"},"
            + "{\"id\":\"1-down\",\"number\":1,\"humanNumber\":\"1\",\"clue\":\"Flying mammal\",\"direction\":\"down\",\"length\":3,\"group\":[\"1-down\"],\"position\":{\"x\":0,\"y\":0},\"separatorLocations\":{},\"solution\":\"BAT\"},"
            + "{\"id\":\"2-down\",\"number\":2,\"humanNumber\":\"2\",\"clue\":\"Thorny flower\",\"direction\":\"down\",\"length\":4,\"group\":[\"2-down\"],\"position\":{\"x\":3,\"y\":0},\"separatorLocations\":{},\"solution\":\"ROSE\"},"
            + "{\"id\":\"4-down\",\"number\":4,\"humanNumber\":\"4\",\"clue\":\"Night bird\",\"direction\":\"down\",\"length\":3,\"group\":[\"4-down\"],\"position\":{\"x\":1,\"y\":2},\"separatorLocations\":{},\"solution\":\"OWL\"}"
            + "]}";


    /**
     * The user block lists game ids 1, 2 and 4, the same ids the three game() calls get, and 5
     * hints. In each call the text type and the numeric code go together: "scan" with
     * GameModel.SKAN_GAME_TYPE and "cross" with GameModel.CROSS_GAME_TYPE.
     */
    public static final String initString = "{\"complete\":true,"
            + "\"user\":{\"_id\":\"\",\"hints_count\":5,\"user_num\":0,\"games_ids\":[\"1\",\"2\",\"4\"]},"
            + "\"games\":[" + game("1", "scan", GameModel.SKAN_GAME_TYPE, SCAN_RU_1) + "," + game("2", "scan", GameModel.SKAN_GAME_TYPE, SCAN_RU_2) + "," + game("4", "cross", GameModel.CROSS_GAME_TYPE, CROSS_RU) + "]}";

    /**
     * English counterpart of initString with ids 46, 47 and 49. The user fields are identical, so
     * only the puzzles and their ids differ.
     */
    public static final String initStringEn = "{\"complete\":true,"
            + "\"user\":{\"_id\":\"\",\"hints_count\":5,\"user_num\":0,\"games_ids\":[\"46\",\"47\",\"49\"]},"
            + "\"games\":[" + game("46", "scan", GameModel.SKAN_GAME_TYPE, SCAN_EN_1) + "," + game("47", "scan", GameModel.SKAN_GAME_TYPE, SCAN_EN_2) + "," + game("49", "cross", GameModel.CROSS_GAME_TYPE, CROSS_EN) + "]}";

    /**
     * One GameResponseModel entry; the game JSON goes in as a quoted string.
     */
    private static String game(String id, String type, int typeCode, String data) {
        // JSONObject.quote escapes the quotes and other special characters of data and wraps the
        // result in double quotes, so {"level":1,...} is stored as the string "{\"level\":1,...}"
        // and data holds a string, not a nested object. id and type are placed between plain
        // quotes without escaping, and typeCode is written as a bare number. For example,
        // game("4", "cross", t, d) yields {"id":"4","type":"cross","type_code":t,...}.
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"type_code\":" + typeCode + ",\"deletable\":false,\"data\":" + JSONObject.quote(data) + "}";
    }
}
