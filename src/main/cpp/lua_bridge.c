/*
 * The Lua side of LuaActivity: runs a script in a Lua 5.4 state and joins its globals to the
 * activity's callbacks through JNI (see the README for the list).
 */
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>

/* The script runs on one worker thread at a time; its env and activity are valid during the run. */
static JNIEnv *runEnv;
static jobject runActivity;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t inputCond = PTHREAD_COND_INITIALIZER;
static pthread_cond_t mqttCond = PTHREAD_COND_INITIALIZER;

static volatile int stopRequested;
static volatile int stopByUser;

static char *storagePath, *cachePath, *openAIApiKey, *palmApiKey;

static int inputWaiting, inputReady;
static char *inputAnswer;

typedef struct MqttMessage {
    char *topic, *msg, *props; /* props is NULL for a v3 message */
    struct MqttMessage *next;
} MqttMessage;
static MqttMessage *queueHead, *queueTail;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    /* C modules such as cjson and luasql are not linked against liblua: they need its symbols global. */
    dlopen("liblua5.4.so.0", RTLD_NOW | RTLD_GLOBAL);
    return JNI_VERSION_1_6;
}

/* Java strings cross as UTF-8 bytes, so any text survives both ways. */
static jstring toJString(JNIEnv *env, const char *s, size_t len) {
    if (s == NULL) {
        return NULL;
    }
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) s);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, stringClass, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* A malloc'ed, NUL-terminated UTF-8 copy of a Java string, or NULL for null. */
static char *fromJString(JNIEnv *env, jstring s, size_t *len) {
    if (s == NULL) {
        return NULL;
    }
    (*env)->PushLocalFrame(env, 8);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *result = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) result);
    result[n] = '\0';
    if (len != NULL) {
        *len = (size_t) n;
    }
    (*env)->PopLocalFrame(env, NULL);
    return result;
}

static void storeString(char **target, JNIEnv *env, jstring value) {
    char *copy = fromJString(env, value, NULL);
    pthread_mutex_lock(&mutex);
    free(*target);
    *target = copy;
    pthread_mutex_unlock(&mutex);
}

/*
 * One Lua global bound to one activity method. args lists the Java parameters in order, each a
 * type and the Lua argument it comes from: S a string, s a string that defaults to def, I an
 * integer (default 0), Z a boolean; T is the constant true and C the constant def.
 */
typedef struct {
    const char *lua, *java, *sig, *args, *def;
} Binding;

static const Binding bindings[] = {
    {"printHtml", "printHtmlCallback", "(Ljava/lang/String;)V", "S1", NULL},
    {"toast", "toastCallback", "(Ljava/lang/String;)V", "S1", NULL},
    {"speak", "ttsSpeakCallback", "(Ljava/lang/String;Ljava/lang/String;)V", "S1s2", "default"},
    {"openUrl", "intentCallback", "(Ljava/lang/String;)V", "S1", NULL},
    {"sendFile", "sendFileCallback", "(Ljava/lang/String;)V", "S1", NULL},
    {"saveEditor", "storeFileToDisk", "(Ljava/lang/String;Z)V", "S1T0", NULL},
    {"httpRequest", "httpRequestCallback", "(Ljava/lang/String;)Ljava/lang/String;", "S1", NULL},
    {"mqttConnect", "mqttConnectCallback",
     "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZLjava/lang/String;)V",
     "S1s2s3s4Z5Z6s7", ""},
    {"mqttPublish", "mqttPublishCallback", "(IZLjava/lang/String;Ljava/lang/String;)V", "I3Z4s2S1", ""},
    {"mqttSubscribe", "mqttSubscribeCallback", "(ILjava/lang/String;)V", "I2S1", NULL},
    {"mqttUnsubscribe", "mqttUnSubscribeCallback", "(Ljava/lang/String;)V", "S1", NULL},
    {"mqttUnsubscribeAll", "mqttUnSubscribeAllCallback", "()V", "", NULL},
    {"mqttDisconnect", "mqttDisconnectCallback", "(Ljava/lang/String;)V", "C0", ""},
    {"mqtt5Connect", "mqtt5ConnectCallback", "(Ljava/lang/String;)V", "S1", NULL},
    {"mqtt5Publish", "mqtt5PublishCallback",
     "(IZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "I3Z4s2S1s5", "{}"},
};

/* Turns a pending Java exception into a Lua error. */
static void raiseJavaException(lua_State *L, JNIEnv *env) {
    jthrowable ex = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
    char *text = fromJString(env, (jstring) (*env)->CallObjectMethod(env, ex, toString), NULL);
    (*env)->PopLocalFrame(env, NULL);
    lua_pushstring(L, text != NULL ? text : "java exception");
    free(text);
    lua_error(L);
}

/* Calls the activity method of a binding (or one given by name and signature) with jvalues. */
static jobject callActivity(lua_State *L, const char *name, const char *sig, const jvalue *values) {
    JNIEnv *env = runEnv;
    jclass cls = (*env)->GetObjectClass(env, runActivity);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    if (method == NULL) {
        raiseJavaException(L, env);
    }
    jobject result = NULL;
    if (sig[strlen(sig) - 1] == 'V') {
        (*env)->CallVoidMethodA(env, runActivity, method, values);
    } else {
        result = (*env)->CallObjectMethodA(env, runActivity, method, values);
    }
    if ((*env)->ExceptionCheck(env)) {
        raiseJavaException(L, env);
    }
    return result;
}

static int callBinding(lua_State *L) {
    const Binding *b = (const Binding *) lua_touserdata(L, lua_upvalueindex(1));
    JNIEnv *env = runEnv;
    jvalue values[8];
    int n = 0;
    /* Check the Lua arguments before a local frame is opened, as a Lua error leaves the function. */
    for (const char *a = b->args; *a; a += 2) {
        int idx = a[1] - '0';
        if (*a == 'S') {
            luaL_checkstring(L, idx);
        } else if (*a == 's') {
            luaL_optstring(L, idx, b->def);
        } else if (*a == 'I') {
            luaL_optinteger(L, idx, 0);
        }
    }
    (*env)->PushLocalFrame(env, 16);
    for (const char *a = b->args; *a; a += 2, n++) {
        int idx = a[1] - '0';
        size_t len;
        const char *s;
        switch (*a) {
        case 'S':
        case 's':
            s = luaL_optlstring(L, idx, b->def, &len);
            values[n].l = toJString(env, s, len);
            break;
        case 'C':
            values[n].l = toJString(env, b->def, strlen(b->def));
            break;
        case 'I':
            values[n].i = (jint) luaL_optinteger(L, idx, 0);
            break;
        case 'Z':
            values[n].z = (jboolean) lua_toboolean(L, idx);
            break;
        case 'T':
            values[n].z = JNI_TRUE;
            break;
        }
    }
    jobject result = callActivity(L, b->java, b->sig, values);
    int pushed = 0;
    if (result != NULL) {
        size_t len;
        char *text = fromJString(env, (jstring) result, &len);
        lua_pushlstring(L, text, len);
        free(text);
        pushed = 1;
    }
    (*env)->PopLocalFrame(env, NULL);
    return pushed;
}

static int l_print(lua_State *L) {
    int n = lua_gettop(L);
    luaL_Buffer buffer;
    luaL_buffinit(L, &buffer);
    for (int i = 1; i <= n; i++) {
        if (i > 1) {
            luaL_addchar(&buffer, '\t');
        }
        luaL_tolstring(L, i, NULL);
        luaL_addvalue(&buffer);
    }
    luaL_pushresult(&buffer);
    size_t len;
    const char *text = lua_tolstring(L, -1, &len);
    (*runEnv)->PushLocalFrame(runEnv, 4);
    jvalue value;
    value.l = toJString(runEnv, text, len);
    callActivity(L, "doResultOutput", "(Ljava/lang/String;)V", &value);
    (*runEnv)->PopLocalFrame(runEnv, NULL);
    return 0;
}

static int l_input(lua_State *L) {
    const char *title = luaL_checkstring(L, 1);
    const char *def = luaL_optstring(L, 2, "");
    pthread_mutex_lock(&mutex);
    if (stopRequested) {
        pthread_mutex_unlock(&mutex);
        lua_pushnil(L);
        return 1;
    }
    inputWaiting = 1;
    inputReady = 0;
    pthread_mutex_unlock(&mutex);

    (*runEnv)->PushLocalFrame(runEnv, 4);
    jvalue values[2];
    values[0].l = toJString(runEnv, title, strlen(title));
    values[1].l = toJString(runEnv, def, strlen(def));
    callActivity(L, "onCreateDialog", "(Ljava/lang/String;Ljava/lang/String;)V", values);
    (*runEnv)->PopLocalFrame(runEnv, NULL);

    pthread_mutex_lock(&mutex);
    while (!inputReady && !stopRequested) {
        pthread_cond_wait(&inputCond, &mutex);
    }
    char *answer = inputReady ? inputAnswer : NULL;
    inputAnswer = NULL;
    inputWaiting = 0;
    inputReady = 0;
    pthread_mutex_unlock(&mutex);
    if (answer != NULL) {
        lua_pushstring(L, answer);
        free(answer);
    } else {
        lua_pushnil(L);
    }
    return 1;
}

static void freeMessage(MqttMessage *m) {
    free(m->topic);
    free(m->msg);
    free(m->props);
    free(m);
}

static int l_mqttWait(lua_State *L) {
    lua_Integer ms = luaL_checkinteger(L, 1);
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += ms / 1000;
    deadline.tv_nsec += (ms % 1000) * 1000000L;
    if (deadline.tv_nsec >= 1000000000L) {
        deadline.tv_sec++;
        deadline.tv_nsec -= 1000000000L;
    }
    int handled = 0;
    for (;;) {
        pthread_mutex_lock(&mutex);
        int timedOut = 0;
        while (queueHead == NULL && !stopRequested && !timedOut && handled == 0) {
            timedOut = pthread_cond_timedwait(&mqttCond, &mutex, &deadline) == ETIMEDOUT;
        }
        MqttMessage *m = queueHead;
        if (m != NULL && !stopRequested) {
            queueHead = m->next;
            if (queueHead == NULL) {
                queueTail = NULL;
            }
        } else {
            m = NULL;
        }
        pthread_mutex_unlock(&mutex);
        if (m == NULL) {
            break;
        }
        /* The strings go onto the Lua stack before the call, so a Lua error leaks nothing. */
        lua_getglobal(L, m->props != NULL ? "onMqttMessage5" : "onMqttMessage");
        lua_pushstring(L, m->topic);
        lua_pushstring(L, m->msg);
        int nargs = 2;
        if (m->props != NULL) {
            lua_pushstring(L, m->props);
            nargs = 3;
        }
        freeMessage(m);
        handled++;
        if (lua_isfunction(L, -nargs - 1)) {
            lua_call(L, nargs, 0);
        } else {
            lua_pop(L, nargs + 1);
        }
    }
    lua_pushinteger(L, handled);
    return 1;
}

static int pushStored(lua_State *L, char **value) {
    pthread_mutex_lock(&mutex);
    lua_pushstring(L, *value != NULL ? *value : "");
    pthread_mutex_unlock(&mutex);
    return 1;
}

static int l_getStoragePath(lua_State *L) { return pushStored(L, &storagePath); }
static int l_getCachePath(lua_State *L) { return pushStored(L, &cachePath); }
static int l_getOpenAIApiKey(lua_State *L) { return pushStored(L, &openAIApiKey); }
static int l_getPalmApiKey(lua_State *L) { return pushStored(L, &palmApiKey); }

static void stopHook(lua_State *L, lua_Debug *ar) {
    if (stopRequested && stopByUser) {
        luaL_error(L, "script stopped by user");
    }
}

static void clearQueue(void) {
    while (queueHead != NULL) {
        MqttMessage *m = queueHead;
        queueHead = m->next;
        freeMessage(m);
    }
    queueTail = NULL;
}

JNIEXPORT jstring JNICALL Java_de_elronex_luatest_LuaActivity_runScript2(JNIEnv *env, jobject thiz, jstring script) {
    size_t len;
    char *code = fromJString(env, script, &len);
    runEnv = env;
    runActivity = thiz;
    pthread_mutex_lock(&mutex);
    stopRequested = 0;
    clearQueue();
    pthread_mutex_unlock(&mutex);

    lua_State *L = luaL_newstate();
    luaL_openlibs(L);
    lua_register(L, "print", l_print);
    lua_register(L, "input", l_input);
    lua_register(L, "mqttWait", l_mqttWait);
    lua_register(L, "getStoragePath", l_getStoragePath);
    lua_register(L, "getCachePath", l_getCachePath);
    lua_register(L, "getOpenAIApiKey", l_getOpenAIApiKey);
    lua_register(L, "getPalmApiKey", l_getPalmApiKey);
    for (size_t i = 0; i < sizeof(bindings) / sizeof(bindings[0]); i++) {
        lua_pushlightuserdata(L, (void *) &bindings[i]);
        lua_pushcclosure(L, callBinding, 1);
        lua_setglobal(L, bindings[i].lua);
    }
    lua_sethook(L, stopHook, LUA_MASKCOUNT, 1000);

    int status = luaL_loadbuffer(L, code, len, "script");
    free(code);
    if (status == LUA_OK) {
        status = lua_pcall(L, 0, 0, 0);
    }
    jstring result;
    if (status == LUA_OK) {
        result = (*env)->NewStringUTF(env, "");
    } else {
        size_t errLen;
        const char *err = lua_tolstring(L, -1, &errLen);
        if (err == NULL) {
            err = "(error object is not a string)";
            errLen = strlen(err);
        }
        luaL_Buffer b;
        luaL_buffinit(L, &b);
        luaL_addlstring(&b, err, errLen);
        luaL_addchar(&b, '\n');
        luaL_pushresult(&b);
        err = lua_tolstring(L, -1, &errLen);
        result = toJString(env, err, errLen);
    }
    lua_close(L);
    runActivity = NULL;
    return result;
}

JNIEXPORT void JNICALL Java_de_elronex_luatest_LuaActivity_stopScriptByUser(JNIEnv *env, jobject thiz, jboolean on) {
    stopByUser = on;
}

JNIEXPORT jstring JNICALL Java_de_elronex_luatest_LuaActivity_stopScript(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mutex);
    stopRequested = 1;
    pthread_cond_broadcast(&inputCond);
    pthread_cond_broadcast(&mqttCond);
    pthread_mutex_unlock(&mutex);
    return (*env)->NewStringUTF(env, stopByUser ? "script stop requested" : "script waits ended");
}

JNIEXPORT void JNICALL Java_de_elronex_luatest_LuaActivity_setStoagePath(JNIEnv *env, jobject thiz, jstring path, jstring path2) {
    storeString(&storagePath, env, path);
    storeString(&cachePath, env, path2);
}

JNIEXPORT void JNICALL Java_de_elronex_luatest_LuaActivity_setOpenAIApiKey(JNIEnv *env, jobject thiz, jstring key) {
    storeString(&openAIApiKey, env, key);
}

JNIEXPORT void JNICALL Java_de_elronex_luatest_LuaActivity_setPalmApiKey(JNIEnv *env, jobject thiz, jstring key) {
    storeString(&palmApiKey, env, key);
}

JNIEXPORT void JNICALL Java_de_elronex_luatest_LuaActivity_setInputFormReturn(JNIEnv *env, jobject thiz, jstring res) {
    char *answer = fromJString(env, res, NULL);
    pthread_mutex_lock(&mutex);
    if (inputWaiting && !inputReady) {
        free(inputAnswer);
        inputAnswer = answer;
        answer = NULL;
        inputReady = 1;
        pthread_cond_broadcast(&inputCond);
    }
    pthread_mutex_unlock(&mutex);
    free(answer);
}

static void queueMessage(JNIEnv *env, jstring topic, jstring msg, jstring props, int v5) {
    MqttMessage *m = calloc(1, sizeof(MqttMessage));
    m->topic = fromJString(env, topic, NULL);
    m->msg = fromJString(env, msg, NULL);
    m->props = v5 ? fromJString(env, props, NULL) : NULL;
    if (m->topic == NULL) m->topic = strdup("");
    if (m->msg == NULL) m->msg = strdup("");
    if (v5 && m->props == NULL) m->props = strdup("{}");
    pthread_mutex_lock(&mutex);
    if (queueTail != NULL) {
        queueTail->next = m;
    } else {
        queueHead = m;
    }
    queueTail = m;
    pthread_cond_broadcast(&mqttCond);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_de_elronex_luatest_LuaActivity_onMqttMessage(JNIEnv *env, jobject thiz, jstring topic, jstring msg) {
    queueMessage(env, topic, msg, NULL, 0);
}

JNIEXPORT void JNICALL Java_de_elronex_luatest_LuaActivity_onMqttMessage5(JNIEnv *env, jobject thiz, jstring topic, jstring msg, jstring props) {
    queueMessage(env, topic, msg, props, 1);
}
