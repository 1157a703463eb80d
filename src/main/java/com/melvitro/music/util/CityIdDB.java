/*
 * Holds a fixed, built-in table of city records and answers lookups against it. Each record has a
 * name, an id string, a province, and a latitude and longitude in degrees. Every query method
 * scans the one static array from front to back, so results and tie-breaks follow the order the
 * table is declared in. A coordinate goes through distanceKm to find the closest record within a
 * distance cutoff. A string goes through an exact name or id match, a ranked prefix, substring and
 * province search, or province grouping. No method writes to the table, and each method that
 * returns a list builds a new ArrayList on every call, so callers can change what they get back
 * without touching the table.
 */
package com.melvitro.music.util;

import java.util.List;

/**
 * All members are static and read the table below; the class keeps no other state.
 */
public class CityIdDB {
    /**
     * Cutoff used by nearest, in kilometres: if the closest record is farther than this, the
     * result is null. A distance of exactly 450.0 still counts, because the test is strictly
     * greater-than.
     */
    private static final double MAX_KM = 450.0;
    /**
     * Each entry is name, id, province, latitude, longitude, with latitude positive to the north
     * and longitude positive to the east, in the degrees that distanceKm expects. Array order
     * matters: every lookup returns or lists the earliest qualifying entry first, and provinces()
     * orders provinces by where they first appear here. Lookups are linear scans, so adding
     * entries makes each call slower but needs no index to be kept up to date.
     */
    private static final City[] CITIES = new City[]{
        new City("北京","101010100","北京",39.90,116.41),
        new City("上海","101020100","上海",31.23,121.47),
        new City("天津","101030100","天津",39.13,117.20),
        new City("重庆","101040100","重庆",29.56,106.55),
        new City("哈尔滨","101050101","黑龙江",45.80,126.53),
        new City("齐齐哈尔","101050201","黑龙江",47.35,123.92),
        new City("牡丹江","101050301","黑龙江",44.58,129.60),
        new City("佳木斯","101050401","黑龙江",46.80,130.32),
        new City("大庆","101050901","黑龙江",46.59,125.11),
        new City("伊春","101050801","黑龙江",47.73,128.90),
        new City("鸡西","101050501","黑龙江",45.30,130.97),
        new City("鹤岗","101051201","黑龙江",47.33,130.30),
        new City("双鸭山","101051301","黑龙江",46.65,131.15),
        new City("七台河","101051002","黑龙江",45.77,131.00),
        new City("绥化","101050601","黑龙江",46.64,126.99),
        new City("黑河","101051101","黑龙江",50.25,127.50),
        new City("大兴安岭","101050701","黑龙江",52.33,124.13),
        new City("长春","101060101","吉林",43.82,125.32),
        new City("吉林","101060201","吉林",43.84,126.55),
        new City("四平","101060401","吉林",43.17,124.35),
        new City("辽源","101060701","吉林",42.90,125.14),
        new City("通化","101060501","吉林",41.73,125.94),
        new City("白山","101060901","吉林",41.94,126.42),
        new City("松原","101060601","吉林",45.14,124.82),
        new City("白城","101060801","吉林",45.62,122.84),
        new City("延吉","101060301","吉林",42.91,129.51),
        new City("沈阳","101070101","辽宁",41.80,123.43),
        new City("大连","101070201","辽宁",38.91,121.61),
        new City("鞍山","101070301","辽宁",41.11,122.99),
        new City("抚顺","101070401","辽宁",41.88,123.92),
        new City("本溪","101070501","辽宁",41.29,123.76),
        new City("丹东","101070601","辽宁",40.00,124.36),
        new City("锦州","101070701","辽宁",41.10,121.13),
        new City("营口","101070801","辽宁",40.67,122.24),
        new City("阜新","101070901","辽宁",42.02,121.65),
        new City("辽阳","101071001","辽宁",41.27,123.17),
        new City("盘锦","101071301","辽宁",41.12,122.07),
        new City("铁岭","101071101","辽宁",42.23,123.84),
        new City("朝阳","101071201","辽宁",41.58,120.44),
        new City("葫芦岛","101071401","辽宁",40.75,120.85),
        new City("呼和浩特","101080101","内蒙古",40.84,111.75),
        new City("包头","101080201","内蒙古",40.66,109.84),
        new City("乌海","101080301","内蒙古",39.65,106.80),
        new City("赤峰","101080601","内蒙古",42.26,118.96),
        new City("通辽","101080501","内蒙古",43.65,122.24),
        new City("鄂尔多斯","101080701","内蒙古",39.61,109.78),
        new City("呼伦贝尔","101081000","内蒙古",49.22,119.74),
        new City("巴彦淖尔","101080801","内蒙古",40.75,107.39),
        new City("乌兰察布","101080901","内蒙古",41.02,113.11),
        new City("锡林郭勒","101080401","内蒙古",43.93,116.09),
        new City("兴安盟","101081101","内蒙古",46.08,122.06),
        new City("阿拉善","101081201","内蒙古",38.85,105.68),
        new City("石家庄","101090101","河北",38.04,114.51),
        new City("唐山","101090501","河北",39.63,118.18),
        new City("秦皇岛","101091101","河北",39.94,119.60),
        new City("邯郸","101091001","河北",36.63,114.54),
        new City("邢台","101090901","河北",37.07,114.50),
        new City("保定","101090201","河北",38.87,115.46),
        new City("张家口","101090301","河北",40.77,114.89),
        new City("承德","101090402","河北",40.95,117.94),
        new City("沧州","101090701","河北",38.30,116.84),
        new City("廊坊","101090601","河北",39.54,116.68),
        new City("衡水","101090801","河北",37.74,115.67),
        new City("太原","101100101","山西",37.87,112.55),
        new City("大同","101100201","山西",40.09,113.30),
        new City("阳泉","101100301","山西",37.86,113.58),
        new City("长治","101100501","山西",36.20,113.12),
        new City("晋城","101100601","山西",35.49,112.85),
        new City("朔州","101100701","山西",39.33,112.43),
        new City("晋中","101100401","山西",37.69,112.75),
        new City("运城","101101001","山西",35.03,111.00),
        new City("忻州","101101101","山西",38.42,112.73),
        new City("临汾","101100801","山西",36.09,111.52),
        new City("吕梁","101100901","山西",37.52,111.14),
        new City("西安","101110101","陕西",34.34,108.94),
        new City("铜川","101111001","陕西",34.90,108.94),
        new City("宝鸡","101110901","陕西",34.36,107.24),
        new City("咸阳","101110200","陕西",34.33,108.71),
        new City("渭南","101110501","陕西",34.50,109.50),
        new City("延安","101110300","陕西",36.60,109.49),
        new City("汉中","101110801","陕西",33.07,107.02),
        new City("榆林","101110401","陕西",38.29,109.74),
        new City("安康","101110701","陕西",32.69,109.03),
        new City("商洛","101110601","陕西",33.87,110.10),
        new City("济南","101120101","山东",36.65,117.00),
        new City("青岛","101120201","山东",36.07,120.38),
        new City("淄博","101120301","山东",36.81,118.06),
        new City("枣庄","101121401","山东",34.86,117.32),
        new City("东营","101121201","山东",37.46,118.67),
        new City("烟台","101120501","山东",37.54,121.45),
        new City("潍坊","101120601","山东",36.71,119.16),
        new City("济宁","101120701","山东",35.42,116.59),
        new City("泰安","101120801","山东",36.20,117.09),
        new City("威海","101121301","山东",37.51,122.12),
        new City("日照","101121501","山东",35.42,119.53),
        new City("临沂","101120901","山东",35.10,118.36),
        new City("德州","101120401","山东",37.44,116.36),
        new City("聊城","101121701","山东",36.46,115.99),
        new City("滨州","101121601","山东",37.38,117.97),
        new City("菏泽","101121001","山东",35.24,115.48),
        new City("乌鲁木齐","101130101","新疆",43.83,87.62),
        new City("克拉玛依","101130201","新疆",45.60,84.87),
        new City("吐鲁番","101130501","新疆",42.95,89.19),
        new City("哈密","101131101","新疆",42.83,93.51),
        new City("昌吉","101130401","新疆",44.01,87.31),
        new City("博乐","101131601","新疆",44.91,82.07),
        new City("库尔勒","101130601","新疆",41.73,86.16),
        new City("阿克苏","101131501","新疆",41.17,80.26),
        new City("喀什","101130901","新疆",39.47,75.99),
        new City("伊宁","101131001","新疆",43.92,81.32),
        new City("塔城","101131201","新疆",46.75,82.98),
        new City("阿勒泰","101131401","新疆",47.85,88.14),
        new City("和田","101131301","新疆",37.11,79.92),
        new City("拉萨","101140101","西藏",29.65,91.14),
        new City("日喀则","101140201","西藏",29.27,88.88),
        new City("昌都","101140501","西藏",31.14,96.99),
        new City("林芝","101140401","西藏",29.65,94.36),
        new City("山南","101140301","西藏",29.24,91.77),
        new City("那曲","101140601","西藏",31.48,92.06),
        new City("阿里","101140701","西藏",32.50,80.10),
        new City("西宁","101150101","青海",36.62,101.78),
        new City("海东","101150201","青海",36.50,102.10),
        new City("格尔木","101150801","青海",36.40,94.90),
        new City("德令哈","101150701","青海",37.37,97.37),
        new City("玉树","101150601","青海",33.00,97.01),
        new City("海北","101150301","青海",37.35,100.90),
        new City("黄南","101150401","青海",35.52,102.02),
        new City("海南州","101150501","青海",36.28,100.62),
        new City("兰州","101160101","甘肃",36.06,103.83),
        new City("嘉峪关","101161401","甘肃",39.77,98.28),
        new City("金昌","101160601","甘肃",38.52,102.19),
        new City("白银","101161301","甘肃",36.55,104.18),
        new City("天水","101160901","甘肃",34.58,105.72),
        new City("武威","101160501","甘肃",37.93,102.64),
        new City("张掖","101160701","甘肃",38.93,100.45),
        new City("平凉","101160301","甘肃",35.54,106.68),
        new City("酒泉","101160801","甘肃",39.73,98.51),
        new City("庆阳","101160401","甘肃",35.71,107.64),
        new City("定西","101160201","甘肃",35.58,104.63),
        new City("陇南","101161001","甘肃",33.40,104.92),
        new City("临夏","101161101","甘肃",35.60,103.21),
        new City("甘南","101161201","甘肃",34.98,102.91),
        new City("银川","101170101","宁夏",38.49,106.23),
        new City("石嘴山","101170201","宁夏",39.02,106.38),
        new City("吴忠","101170301","宁夏",37.99,106.20),
        new City("固原","101170401","宁夏",36.01,106.28),
        new City("中卫","101170501","宁夏",37.51,105.19),
        new City("郑州","101180101","河南",34.75,113.63),
        new City("开封","101180801","河南",34.80,114.31),
        new City("洛阳","101180901","河南",34.62,112.45),
        new City("平顶山","101180501","河南",33.77,113.19),
        new City("安阳","101180201","河南",36.10,114.35),
        new City("鹤壁","101181201","河南",35.75,114.30),
        new City("新乡","101180301","河南",35.30,113.93),
        new City("焦作","101181101","河南",35.24,113.24),
        new City("濮阳","101181301","河南",35.76,115.03),
        new City("许昌","101180401","河南",34.04,113.85),
        new City("漯河","101181501","河南",33.58,114.03),
        new City("三门峡","101181701","河南",34.78,111.19),
        new City("南阳","101180701","河南",32.99,112.53),
        new City("商丘","101181001","河南",34.41,115.65),
        new City("信阳","101180601","河南",32.15,114.09),
        new City("周口","101181401","河南",33.62,114.65),
        new City("驻马店","101181601","河南",32.98,114.02),
        new City("济源","101181801","河南",35.09,112.58),
        new City("南京","101190101","江苏",32.06,118.80),
        new City("无锡","101190201","江苏",31.55,120.30),
        new City("徐州","101190801","江苏",34.26,117.18),
        new City("常州","101191101","江苏",31.81,119.97),
        new City("苏州","101190401","江苏",31.30,120.58),
        new City("南通","101190501","江苏",31.98,120.89),
        new City("连云港","101191001","江苏",34.60,119.22),
        new City("淮安","101190901","江苏",33.61,119.02),
        new City("盐城","101190701","江苏",33.35,120.16),
        new City("扬州","101190601","江苏",32.39,119.42),
        new City("镇江","101190301","江苏",32.19,119.45),
        new City("泰州","101191201","江苏",32.46,119.92),
        new City("宿迁","101191301","江苏",33.96,118.28),
        new City("武汉","101200101","湖北",30.59,114.31),
        new City("黄石","101200601","湖北",30.20,115.04),
        new City("十堰","101201101","湖北",32.65,110.79),
        new City("宜昌","101200901","湖北",30.69,111.28),
        new City("襄阳","101200201","湖北",32.04,112.14),
        new City("鄂州","101201301","湖北",30.39,114.89),
        new City("荆门","101201401","湖北",30.98,112.20),
        new City("孝感","101200401","湖北",30.92,113.92),
        new City("荆州","101200801","湖北",30.35,112.24),
        new City("黄冈","101200501","湖北",30.45,114.87),
        new City("咸宁","101201001","湖北",29.84,114.32),
        new City("随州","101201501","湖北",31.72,113.38),
        new City("恩施","101201601","湖北",30.27,109.49),
        new City("神农架","101201201","湖北",31.74,110.67),
        new City("杭州","101210101","浙江",30.27,120.16),
        new City("宁波","101210401","浙江",29.87,121.55),
        new City("温州","101210701","浙江",28.00,120.70),
        new City("嘉兴","101210301","浙江",30.75,120.76),
        new City("湖州","101210201","浙江",30.89,120.09),
        new City("绍兴","101210501","浙江",30.00,120.58),
        new City("金华","101210901","浙江",29.08,119.65),
        new City("衢州","101211001","浙江",28.94,118.87),
        new City("舟山","101211101","浙江",30.02,122.11),
        new City("台州","101210601","浙江",28.66,121.43),
        new City("丽水","101210801","浙江",28.45,119.92),
        new City("合肥","101220101","安徽",31.86,117.28),
        new City("芜湖","101220301","安徽",31.34,118.38),
        new City("蚌埠","101220201","安徽",32.94,117.36),
        new City("淮南","101220401","安徽",32.63,117.02),
        new City("马鞍山","101220501","安徽",31.67,118.51),
        new City("淮北","101221201","安徽",33.95,116.79),
        new City("铜陵","101221301","安徽",30.94,117.81),
        new City("安庆","101220601","安徽",30.51,117.05),
        new City("黄山","101221001","安徽",29.71,118.29),
        new City("阜阳","101220801","安徽",32.90,115.81),
        new City("宿州","101220701","安徽",33.65,116.98),
        new City("滁州","101221101","安徽",32.30,118.32),
        new City("六安","101221501","安徽",31.75,116.51),
        new City("亳州","101221401","安徽",33.87,115.78),
        new City("池州","101221601","安徽",30.66,117.49),
        new City("宣城","101221701","安徽",30.95,118.76),
        new City("福州","101230101","福建",26.07,119.30),
        new City("厦门","101230201","福建",24.48,118.09),
        new City("莆田","101230401","福建",25.43,119.02),
        new City("三明","101230801","福建",26.27,117.62),
        new City("泉州","101230501","福建",24.87,118.68),
        new City("漳州","101230601","福建",24.51,117.65),
        new City("南平","101230901","福建",26.64,118.18),
        new City("龙岩","101230701","福建",25.08,117.02),
        new City("宁德","101230301","福建",26.67,119.55),
        new City("南昌","101240101","江西",28.68,115.86),
        new City("景德镇","101240801","江西",29.29,117.21),
        new City("萍乡","101240901","江西",27.63,113.85),
        new City("九江","101240201","江西",29.71,116.00),
        new City("新余","101241001","江西",27.81,114.92),
        new City("鹰潭","101241101","江西",28.24,117.07),
        new City("赣州","101240701","江西",25.83,114.93),
        new City("吉安","101240601","江西",27.11,114.99),
        new City("宜春","101240501","江西",27.81,114.40),
        new City("抚州","101240401","江西",27.98,116.36),
        new City("上饶","101240301","江西",28.45,117.97),
        new City("长沙","101250101","湖南",28.23,112.94),
        new City("株洲","101250301","湖南",27.83,113.13),
        new City("湘潭","101250201","湖南",27.87,112.91),
        new City("衡阳","101250401","湖南",26.89,112.57),
        new City("邵阳","101250901","湖南",27.24,111.47),
        new City("岳阳","101251001","湖南",29.36,113.13),
        new City("常德","101250601","湖南",29.03,111.69),
        new City("张家界","101251101","湖南",29.12,110.48),
        new City("益阳","101250700","湖南",28.60,112.33),
        new City("郴州","101250501","湖南",25.77,113.02),
        new City("永州","101251401","湖南",26.42,111.61),
        new City("怀化","101251201","湖南",27.55,109.96),
        new City("娄底","101250801","湖南",27.73,112.00),
        new City("湘西","101251501","湖南",28.31,109.74),
        new City("贵阳","101260101","贵州",26.65,106.63),
        new City("六盘水","101260801","贵州",26.59,104.83),
        new City("遵义","101260201","贵州",27.73,106.93),
        new City("安顺","101260301","贵州",26.25,105.93),
        new City("毕节","101260701","贵州",27.30,105.29),
        new City("铜仁","101260601","贵州",27.72,109.19),
        new City("凯里","101260501","贵州",26.58,107.98),
        new City("都匀","101260401","贵州",26.26,107.52),
        new City("兴义","101260906","贵州",25.09,104.89),
        new City("成都","101270101","四川",30.57,104.07),
        new City("自贡","101270301","四川",29.35,104.78),
        new City("攀枝花","101270201","四川",26.58,101.72),
        new City("泸州","101271001","四川",28.87,105.44),
        new City("德阳","101272001","四川",31.13,104.40),
        new City("绵阳","101270401","四川",31.47,104.68),
        new City("广元","101272101","四川",32.44,105.84),
        new City("遂宁","101270701","四川",30.53,105.59),
        new City("内江","101271201","四川",29.58,105.07),
        new City("乐山","101271401","四川",29.55,103.77),
        new City("南充","101270501","四川",30.84,106.11),
        new City("眉山","101271501","四川",30.05,103.85),
        new City("宜宾","101271101","四川",28.77,104.63),
        new City("广安","101270801","四川",30.46,106.63),
        new City("达州","101270601","四川",31.21,107.50),
        new City("雅安","101271601","四川",29.98,103.00),
        new City("巴中","101270901","四川",31.86,106.76),
        new City("资阳","101271301","四川",30.12,104.64),
        new City("西昌","101271801","四川",27.90,102.26),
        new City("康定","101271701","四川",30.05,101.96),
        new City("马尔康","101271901","四川",31.90,102.22),
        new City("昆明","101290101","云南",25.04,102.72),
        new City("曲靖","101290401","云南",25.49,103.80),
        new City("玉溪","101290701","云南",24.35,102.55),
        new City("保山","101290501","云南",25.12,99.17),
        new City("昭通","101291001","云南",27.34,103.72),
        new City("丽江","101291401","云南",26.88,100.23),
        new City("普洱","101290901","云南",22.78,100.97),
        new City("临沧","101291101","云南",23.89,100.09),
        new City("楚雄","101290801","云南",25.05,101.53),
        new City("红河","101290301","云南",23.37,103.38),
        new City("文山","101290601","云南",23.39,104.24),
        new City("西双版纳","101291601","云南",21.98,100.80),
        new City("大理","101290201","云南",25.61,100.27),
        new City("德宏","101291501","云南",24.44,98.59),
        new City("怒江","101291301","云南",25.82,98.85),
        new City("迪庆","101291201","云南",27.83,99.71),
        new City("广州","101280101","广东",23.13,113.26),
        new City("深圳","101280601","广东",22.54,114.06),
        new City("珠海","101280701","广东",22.27,113.58),
        new City("汕头","101280501","广东",23.35,116.68),
        new City("佛山","101280800","广东",23.02,113.12),
        new City("韶关","101280201","广东",24.81,113.60),
        new City("湛江","101281001","广东",21.27,110.36),
        new City("肇庆","101280901","广东",23.05,112.47),
        new City("江门","101281101","广东",22.58,113.08),
        new City("茂名","101282001","广东",21.66,110.92),
        new City("惠州","101280301","广东",23.11,114.42),
        new City("梅州","101280401","广东",24.29,116.12),
        new City("汕尾","101282101","广东",22.79,115.37),
        new City("河源","101281201","广东",23.75,114.70),
        new City("阳江","101281801","广东",21.86,111.98),
        new City("清远","101281301","广东",23.69,113.05),
        new City("东莞","101281601","广东",23.02,113.75),
        new City("中山","101281701","广东",22.52,113.39),
        new City("潮州","101281501","广东",23.66,116.62),
        new City("揭阳","101281901","广东",23.55,116.36),
        new City("云浮","101281401","广东",22.92,112.04),
        new City("南宁","101300101","广西",22.82,108.32),
        new City("柳州","101300301","广西",24.33,109.42),
        new City("桂林","101300501","广西",25.27,110.29),
        new City("梧州","101300601","广西",23.48,111.30),
        new City("北海","101301301","广西",21.48,109.12),
        new City("防城港","101301401","广西",21.61,108.35),
        new City("钦州","101301101","广西",21.98,108.62),
        new City("贵港","101300801","广西",23.11,109.60),
        new City("玉林","101300901","广西",22.65,110.18),
        new City("百色","101301001","广西",23.90,106.62),
        new City("贺州","101300701","广西",24.42,111.55),
        new City("河池","101301201","广西",24.69,108.09),
        new City("来宾","101300401","广西",23.75,109.23),
        new City("崇左","101300201","广西",22.41,107.36),
        new City("海口","101310101","海南",20.04,110.32),
        new City("三亚","101310201","海南",18.25,109.51),
        new City("三沙","101310203","海南",16.83,112.34),
        new City("儋州","101310205","海南",19.52,109.58),
        new City("琼海","101310202","海南",19.26,110.47),
        new City("万宁","101310206","海南",18.79,110.39),
        new City("东方","101310207","海南",19.10,108.62),
        new City("文昌","101310212","海南",19.54,110.80),
        new City("香港","101320101","香港",22.32,114.17),
        new City("澳门","101330101","澳门",22.20,113.54),
        new City("台北","101340101","台湾",25.03,121.57),
        new City("高雄","101340201","台湾",22.63,120.30),
        new City("台中","101340401","台湾",24.15,120.67)
    };

    /**
     * Returns the entry closest to the given point by great-circle distance, or null when even the
     * closest one lies beyond MAX_KM. Each call computes the distance to every entry exactly once,
     * so the cost grows with the table size.
     */
    public static City nearest(double lat, double lon){
        // best starts at Double.MAX_VALUE so that the first finite distance always replaces it and
        // sets b.
        double best = Double.MAX_VALUE; City b = null;
        for(City c: CITIES){
            double d = distanceKm(lat, lon, c.lat, c.lon);
            // Strict less-than keeps the earlier entry when two distances tie exactly. A NaN
            // coordinate makes every d NaN, and NaN never compares less, so b stays null and the
            // method returns null.
            if(d < best){ best=d; b=c; }
        }
        // b can only be null when no distance ever compared less than the starting value, as with
        // NaN input. Example: a point about 500 km from its closest entry gives best ≈ 500 > 450,
        // so null is returned even though b was set.
        if(b==null || best>MAX_KM) return null;
        return b;
    }

    /**
     * Exact, case-sensitive match on the trimmed name; the first matching entry in table order
     * wins, otherwise null. There is no partial matching here; search covers that.
     */
    public static City byName(String name){
        // A name made only of whitespace passes this check but trims to an empty string, which
        // equals no entry name in the table, so it still ends in null.
        if(name==null||name.isEmpty()) return null;
        String key = name.trim();
        for(City c: CITIES){
            // Only the argument is trimmed; the stored name is compared as it is.
            if(c.name.equals(key)) return c;
        }
        return null;
    }

    /**
     * Exact match on the id string with no trimming, so surrounding whitespace makes the lookup
     * fail. The first entry in table order with that id is returned, otherwise null.
     */
    public static City byId(String id){
        if(id==null||id.isEmpty()) return null;
        for(City c: CITIES){
            if(c.id.equals(id)) return c;
        }
        return null;
    }

    /**
     * Returns up to max entries ranked in three tiers: names that start with the trimmed query,
     * then names that contain it further in, then entries whose province contains it. Within each
     * tier, table order holds. The cap is checked right after each add, so once the list reaches
     * max the method returns at once without scanning the remaining tiers.
     */
    public static List<City> search(String query, int max){
        java.util.ArrayList<City> out = new java.util.ArrayList<>();
        // A null, empty or blank query gives an empty list, not null.
        if(query==null||query.trim().isEmpty()) return out;
        String q = query.trim();
        // Tier one adds every prefix match with no duplicate check, so two entries with the same
        // name would both appear.
        for(City c: CITIES){ if(c.name.startsWith(q)){ out.add(c); if(out.size()>=max) return out; } }
        for(City c: CITIES){
            // The !startsWith test leaves out names already taken in tier one, so this tier only
            // adds names where the query appears after the first character.
            if(!c.name.startsWith(q) && c.name.contains(q)){
                // The duplicate check compares names, not ids, and walks the whole result so far.
                // Its cost therefore grows with result size times table size.
                boolean dup=false; for(City o: out){ if(o.name.equals(c.name)){dup=true;break;} }
                if(!dup){ out.add(c); if(out.size()>=max) return out; }
            }
        }
        for(City c: CITIES){
            // Tier three matches on the province alone; an entry already added by name in tier one
            // or two is skipped by the name check below. Example: a query equal to both a province
            // and the name of one of its cities puts that city in tier one, then adds the
            // province's other cities in table order here.
            if(c.province.contains(q)){
                boolean dup=false; for(City o: out){ if(o.name.equals(c.name)){dup=true;break;} }
                if(!dup){ out.add(c); if(out.size()>=max) return out; }
            }
        }
        return out;
    }

    /**
     * Distinct province strings in the order they first appear in the table. List.contains makes
     * each call scan the growing list once per entry, and the list is rebuilt on every call.
     */
    public static java.util.List<String> provinces(){
        java.util.ArrayList<String> ps = new java.util.ArrayList<>();
        for(City c: CITIES) if(!ps.contains(c.province)) ps.add(c.province);
        return ps;
    }

    /**
     * Entries whose province equals the argument exactly, in table order. An unknown or null
     * province gives an empty list, since String.equals(null) is false.
     */
    public static java.util.List<City> citiesOf(String province){
        java.util.ArrayList<City> out = new java.util.ArrayList<>();
        for(City c: CITIES) if(c.province.equals(province)) out.add(c);
        return out;
    }

    /**
     * Number of entries in the table, counting any repeated names or ids.
     */
    public static int count(){ return CITIES.length; }

    // Haversine great-circle distance in kilometres (Earth radius 6371 km)
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2){
        // Inputs are in degrees; only the two differences and the two latitudes are converted to
        // radians. Longitude needs no wrapping to ±180, because the square of the sine of half the
        // difference repeats every 360 degrees. Worked example: two points one degree of latitude
        // apart on one meridian give dLat ≈ 0.017453 and a = sin²(0.0087266) ≈ 7.615e-5. Then
        // atan2(√a, √(1−a)) ≈ 0.0087266, and 6371 × 2 × 0.0087266 ≈ 111.2 km.
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1);
        // a is the square of half the chord between the points on a unit sphere. It lies in [0, 1]
        // for valid coordinates, with 0 for identical points and 1 for antipodal ones.
        double a = Math.sin(dLat/2)*Math.sin(dLat/2)+
                   Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2))*
                   Math.sin(dLon/2)*Math.sin(dLon/2);
        // atan2 of √a and √(1−a) gives half the central angle, so the result runs from 0 up to
        // about 20015 km, half the Earth's circumference at this radius.
        return 6371.0*2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    }

    /**
     * Record for one table entry. Its fields are public and final, and its constructor has package
     * access, so only code in this package can create one; here the table initialiser does.
     */
    public static class City {
        public final String name; public final String id;
        public final String province;
        public final double lat; public final double lon;
        /**
         * Stores the arguments exactly as given, with no validation. nearest and distanceKm read
         * lat and lon as degrees.
         */
        City(String name,String id,String province,double lat,double lon){
            this.name=name; this.id=id; this.province=province; this.lat=lat; this.lon=lon;
        }
    }
}
