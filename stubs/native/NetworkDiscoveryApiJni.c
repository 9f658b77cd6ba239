/*
 * Stand-in for the native licence module NetworkDiscoveryApiJni (libNetworkDiscoveryApiJni.so),
 * which com.rj.networkdiscovery.NetworkDiscoveryApiJni loads and which is not part of the project.
 * It always refuses: no licence file is ever valid and no command is ever released.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_rj_networkdiscovery_NetworkDiscoveryApiJni_NetworkDiscoverycheckLicenseFile(JNIEnv *env, jclass cls, jstring licenseFilename, jstring applicationName)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rj_networkdiscovery_NetworkDiscoveryApiJni_NetworkDiscoveryPrepareCommandForExecute(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rj_networkdiscovery_NetworkDiscoveryApiJni_NetworkDiscoveryRunCommandWithData(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rj_networkdiscovery_NetworkDiscoveryApiJni_NetworkDiscoveryCalculateCommandValidity(JNIEnv *env, jclass cls)
{
	return 0;
}
