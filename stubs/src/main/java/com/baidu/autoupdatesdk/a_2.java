// Stand-in for the Baidu auto-update SDK's manual-update handle passed to the update callback (no members used).
package com.baidu.autoupdatesdk;

public class a_2 {
}
