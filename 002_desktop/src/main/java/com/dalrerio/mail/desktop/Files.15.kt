package com.dalrerio.mail.desktop
