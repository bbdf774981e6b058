/*
 * A JUnit 3 test case whose one test method has an empty body, so it passes whenever it runs.
 */
package com.valbetro.qo.dbo;

import junit.framework.TestCase;

/**
 * 空测试用例
 */


public class PlaceholderTest
    extends TestCase {

   public void testPlaceholder() {

    }
}
