/*
 * Overrides onTerminate with an empty body, so XNApplication's own onTerminate never runs in
 * tests.
 */
package com.example.tyfd;

//测试用: Robolectric在每个测试后调用onTerminate,这里不结束JVM
public class XNTestApplication extends XNApplication
{
	@Override
	public void onTerminate()
	{
	}
}
