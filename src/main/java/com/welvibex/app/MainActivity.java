package com.welvibex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate 보다 먼저 모든 플러그인을 등록해야 WebView가 로드된 뒤에도
        // JS에서 보이는 형태의 필요 플러그인을 쓸 수 있다.
        // 1) 백그라운드 듣기 유지 (화면 켜짐 유지 + 포그라운드 서비스)
        registerPlugin(KeepAlivePlugin.class);
        // 2) 연속 음성 인식 (안드로이드 기본 엔진을 직접 호출)
        registerPlugin(ContinuousSpeechPlugin.class);
        // This must stay after the registerPlugin calls so the bridge it creates picks both
        // plugins up.
        super.onCreate(savedInstanceState);
    }
}
