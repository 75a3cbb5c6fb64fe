/*
 * Stand-in for the LSF and EGO cluster information libraries (liblsfclusterinfo.so and
 * libegoclusterinfo.so), which belong to those cluster products and cannot be had here. The build
 * compiles this file into both libraries. getName answers the cluster name the way the cluster's
 * own configuration folder gives it: the <name> of the file lsf.cluster.<name> in LSF_ENVDIR, or
 * of ego.cluster.<name> in EGO_CONFDIR. Without such a file it throws IllegalStateException.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring clusterName(JNIEnv *env, const char *dirVariable, const char *prefix) {
    const char *dir = getenv(dirVariable);
    size_t length = strlen(prefix);
    char name[256] = "";
    DIR *folder = dir == NULL ? NULL : opendir(dir);
    if (folder != NULL) {
        struct dirent *entry;
        while ((entry = readdir(folder)) != NULL) {
            if (strncmp(entry->d_name, prefix, length) == 0 && entry->d_name[length] != '\0') {
                snprintf(name, sizeof(name), "%s", entry->d_name + length);
                break;
            }
        }
        closedir(folder);
    }
    if (name[0] == '\0') {
        char message[512];
        snprintf(message, sizeof(message), "No %s<name> file in %s (%s)", prefix, dirVariable, dir == NULL ? "unset" : dir);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
        return NULL;
    }
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_com_platform_perf_commons_util_clusterinfo_LSFClusterInfoLib_getName(JNIEnv *env, jobject self, jobject logger) {
    return clusterName(env, "LSF_ENVDIR", "lsf.cluster.");
}

JNIEXPORT jstring JNICALL Java_com_platform_perf_commons_util_clusterinfo_EGOClusterInfoLib_getName(JNIEnv *env, jobject self, jobject logger) {
    return clusterName(env, "EGO_CONFDIR", "ego.cluster.");
}
