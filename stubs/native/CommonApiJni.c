/*
 * Stand-in for the native licence module CommonApiJni (libCommonApiJni.so), which
 * com.rj.common.CommonApiJni loads and which is not part of the project. It always refuses:
 * no licence file is ever valid, no command is ever released and the licensed counter is 0.
 * CommonGetFilePrintInfo describes the file it is given and says it holds no valid licence.
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

JNIEXPORT jint JNICALL Java_com_rj_common_CommonApiJni_CommoncheckLicenseFile(JNIEnv *env, jclass cls, jstring licenseFilePath, jstring licenseKey)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rj_common_CommonApiJni_CommonPrepareCommandForExecute(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rj_common_CommonApiJni_CommonRunCommandWithData(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rj_common_CommonApiJni_CommonCalculateCommandValidity(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rj_common_CommonApiJni_CommonGetCounter(JNIEnv *env, jclass cls, jstring path, jstring counterPath)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_rj_common_CommonApiJni_CommonGetFilePrintInfo(JNIEnv *env, jclass cls, jstring filePath)
{
	char line[4200];
	struct stat info;
	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);

	if (stat(path, &info) == 0)
		snprintf(line, sizeof(line), "License file %s: exists, %lld bytes; it holds no valid license.", path, (long long) info.st_size);
	else
		snprintf(line, sizeof(line), "License file %s: does not exist; it holds no valid license.", path);
	(*env)->ReleaseStringUTFChars(env, filePath, path);
	return (*env)->NewStringUTF(env, line);
}
