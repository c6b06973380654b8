/*
 * Stand-in for the ad SDK's native library libdirichlet (an ad service, not rebuilt).
 * DirichletAdPlugin only loads it; it registers nothing and accepts the JVM's JNI version.
 */
int JNI_OnLoad(void *vm, void *reserved)
{
	(void) vm;
	(void) reserved;
	return 0x00010006; /* JNI_VERSION_1_6 */
}
